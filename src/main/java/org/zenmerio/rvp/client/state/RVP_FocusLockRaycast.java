/*
 * Finds where an aim ray first meets a surface, in two ways. loadedSurface casts a fixed-length
 * ray through the loaded level, against block collision shapes and entities. terrainSurface walks
 * the ray column by column across the X/Z block grid, within a vertical band, and asks a
 * caller-supplied callback for each column's hit. It stops at the first column whose hit cannot be
 * beaten by a later one.
 */
package org.zenmerio.rvp.client.state;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.api.entity.SightObstruction;
import org.zenmerio.vehicle.api.entity.TargetObstruction;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public final class RVP_FocusLockRaycast {
    /**
     * Length of the loadedSurface ray, in blocks, after the direction is normalized.
     */
    private static final double LOADED_DISTANCE = 1024.0;
    /**
     * Upper bound on terrainSurface reach; also used to keep floored block coordinates within int
     * range.
     */
    public static final int TERRAIN_DISTANCE = 48_000;
    /**
     * Hard cap on visited columns, so a long shallow ray cannot loop without bound.
     */
    private static final int MAX_TERRAIN_COLUMNS = 70_000;
    private static final double TERRAIN_EPSILON = 1.0E-7;

    @FunctionalInterface
    public interface TerrainColumnRaycast {
        @Nullable
        Vec3 intersect(int blockX, int blockZ);
    }

    private RVP_FocusLockRaycast() {
    }

    @Nullable
    public static Vec3 loadedSurface(WeaponUnit station, Vec3 origin, Vec3 direction) {
        if (!RVP_FocusLockAim.isFinite(origin) || !RVP_FocusLockAim.isFinite(direction)
                || direction.m_82556_() < 1.0E-8) {
            return null;
        }
        Vec3 end = origin.m_82549_(direction.m_82541_().m_82490_(LOADED_DISTANCE));
        AbstractVehicle vehicle = station.getVehicle();
        BlockHitResult block = vehicle.m_9236_().m_45547_(new ClipContext(origin, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, vehicle));
        // Fluids are ignored; only collider shapes count as block hits.
        Vec3 best = block.m_6662_() == HitResult.Type.BLOCK ? block.m_82450_() : null;
        EntityHitResult entity = VectorUtil.hitEntity(vehicle, origin, end);
        // Obstruction entities never become the result; an entity wins only if strictly nearer
        // than the block hit, by squared distance.
        if (entity != null && !(entity.m_82443_() instanceof SightObstruction)
                && !(entity.m_82443_() instanceof TargetObstruction)
                && (best == null || origin.m_82557_(entity.m_82450_())
                        < origin.m_82557_(best))) {
            best = entity.m_82450_();
        }

        return best;
    }

    @Nullable
    public static Vec3 terrainSurface(Vec3 origin, Vec3 direction, int distance, int minY, int maxY,
                                      TerrainColumnRaycast cast) {
        // The abs(x)+TERRAIN_DISTANCE checks keep the (int) floors of every visited column from
        // overflowing.
        if (!RVP_FocusLockAim.isFinite(origin) || !RVP_FocusLockAim.isFinite(direction)
                || !Double.isFinite(direction.m_82556_()) || direction.m_82556_() < 1.0E-8
                || distance <= 0 || minY >= maxY
                || Math.abs(origin.f_82479_) + TERRAIN_DISTANCE >= Integer.MAX_VALUE
                || Math.abs(origin.f_82481_) + TERRAIN_DISTANCE >= Integer.MAX_VALUE) {
            return null;
        }

        Vec3 direction0 = direction.m_82541_();
        double startT = 0.0;
        double endT = Math.min(distance, TERRAIN_DISTANCE);
        // A level ray never enters or leaves the band, so it either lies inside [minY, maxY) or
        // misses.
        if (direction0.f_82480_ == 0.0) {
            if (origin.f_82480_ < minY || origin.f_82480_ >= maxY) {
                return null;
            }
        } else {
            double yStartT = (minY - origin.f_82480_) / direction0.f_82480_;
            double yEndT = (maxY - origin.f_82480_) / direction0.f_82480_;
            // Slab clip. Origin y=100, unit y=-0.5, band 0..320: yStartT=200, yEndT=-440, so
            // startT=0 and endT=min(endT,200).
            startT = Math.max(startT, Math.min(yStartT, yEndT));
            endT = Math.min(endT, Math.max(yStartT, yEndT));
            if (startT > endT) {
                return null;
            }
        }

        // Walk from where the ray enters the band, not from the origin.
        Vec3 startPoint = origin.m_82549_(direction0.m_82490_(startT));
        int x = (int) Math.floor(startPoint.f_82479_);
        int z = (int) Math.floor(startPoint.f_82481_);
        int stepX = direction0.f_82479_ > 0.0 ? 1 : direction0.f_82479_ < 0.0 ? -1 : 0;
        int stepZ = direction0.f_82481_ > 0.0 ? 1 : direction0.f_82481_ < 0.0 ? -1 : 0;
        // Ray length needed to cross one full column along that axis; infinite for an axis the ray
        // does not move on.
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / direction0.f_82479_);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / direction0.f_82481_);
        // Ray length from the origin to the next column boundary. Origin x=0.25, unit x=0.5: x=0,
        // nextX=(1-0.25)/0.5=1.5, deltaX=2.
        double nextX = stepX == 0 ? Double.POSITIVE_INFINITY
                : (x + (stepX > 0 ? 1.0 : 0.0) - origin.f_82479_) / direction0.f_82479_;
        double nextZ = stepZ == 0 ? Double.POSITIVE_INFINITY
                : (z + (stepZ > 0 ? 1.0 : 0.0) - origin.f_82481_) / direction0.f_82481_;
        Vec3 best = null;
        double bestT = Double.POSITIVE_INFINITY;

        for (int i = 0; i < MAX_TERRAIN_COLUMNS; i++) {
            // Returns null without clearing the interrupt flag.
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }

            Vec3 hit = cast.intersect(x, z);
            if (RVP_FocusLockAim.isFinite(hit)) {
                // Distance along the unit direction, so it is comparable with startT, endT and the
                // boundary values.
                double t = hit.m_82546_(origin).m_82526_(direction0);
                if (t > TERRAIN_EPSILON && t >= startT - TERRAIN_EPSILON
                        && t <= endT + TERRAIN_EPSILON && t < bestT) {
                    best = hit;
                    bestT = t;
                }
            }

            double columnExitT = Math.min(endT, Math.min(nextX, nextZ));
            // Later columns start beyond columnExitT, so a hit inside this column's span is final.
            if (best != null && bestT <= columnExitT + TERRAIN_EPSILON) {
                return best;
            }
            if (columnExitT >= endT) {
                return null;
            }

            // On a tie both axes step, moving diagonally through a corner.
            boolean stepAlongX = nextX <= nextZ;
            boolean stepAlongZ = nextZ <= nextX;
            if (stepAlongX) {
                x += stepX;
                nextX += deltaX;
            }
            if (stepAlongZ) {
                z += stepZ;
                nextZ += deltaZ;
            }
        }

        // Column cap reached without a decided hit.
        return null;
    }
}
