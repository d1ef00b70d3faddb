/*
 * Traces one laser from start along direction for up to maxRange. A block clip first fixes how far
 * the beam can reach. Every live, non-spectator entity in a box around that segment is then
 * tested, and the hit nearest start wins. A vehicle with named boxes can only be hit through those
 * boxes; other entities use their bounding box. The result also records whether smoke lies between
 * start and the impact, and which block was hit when no entity was.
 */
package org.zenmerio.rvp.weapon.laser;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.countermeasure.RVP_CountermeasureState;
import org.zenmerio.rvp.util.RVP_NamedVehicleObbs;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Casts a laser: blocks stop it, then the nearest entity other than the firing vehicle and its
 * crew (vehicles by their named boxes when they have them), and smoke in front of the hit hides it.
 */
public final class RVP_LaserRaycast {
    private RVP_LaserRaycast() {
    }

    /**
     * @param startOffset how far along the beam the drawn segment starts
     */
    public static RVP_LaserBeam computeBeam(Level level, AbstractVehicle turretVehicle, LivingEntity seat,
                                            Vec3 start, Vec3 direction, float maxRange, double startOffset) {
        Vec3 dir = direction.m_82541_();
        // A negative range is clamped to 0, which gives a zero-length cast.
        Vec3 end = start.m_82549_(dir.m_82490_(Math.max(0.0F, maxRange)));
        BlockHitResult block = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, seat));
        boolean blockHit = block.m_6662_() == HitResult.Type.BLOCK;
        Vec3 reach = blockHit ? block.m_82450_() : end;

        Entity hitEntity = null;
        RVP_NamedVehicleObbs.Hit vehicleHit = null;
        Vec3 hitPoint = null;
        double best = Double.MAX_VALUE;
        // The search box spans start to reach, grown by 1 block. It leaves out the firing vehicle
        // and any entity whose m_20201_ is that vehicle.
        List<Entity> candidates = level.m_6249_(seat, new AABB(start, reach).m_82400_(1.0D), e -> e.m_6084_() && !e.m_5833_()
                && e != turretVehicle && e.m_20201_() != turretVehicle);
        for (Entity candidate : candidates) {
            Vec3 point = null;
            RVP_NamedVehicleObbs.Hit named = null;
            if (candidate instanceof AbstractVehicle vehicle) {
                var boxes = RVP_NamedVehicleObbs.collect(vehicle);
                if (!boxes.isEmpty()) {
                    named = RVP_NamedVehicleObbs.raycast(boxes, start, reach);
                    // A vehicle with named boxes that the ray misses is skipped entirely, even if
                    // its plain bounding box would be hit.
                    if (named == null) {
                        continue;
                    }
                    point = named.point();
                }
            }
            // named is also null for a vehicle with no boxes, so such vehicles fall back to the
            // bounding-box clip like any other entity.
            if (point == null && named == null) {
                Optional<Vec3> clip = candidate.m_20191_().m_82371_(start, reach);
                point = clip.orElse(null);
            }
            // The strict less-than keeps the earlier candidate when two hits are equally near.
            if (point != null && point.m_82557_(start) < best) {
                best = point.m_82557_(start);
                hitEntity = candidate;
                vehicleHit = named;
                hitPoint = point;
            }
        }
        Vec3 impact = hitPoint != null ? hitPoint : reach;
        boolean smoke = RVP_CountermeasureState.findSightObstruction(seat, start, impact) != null;
        boolean hit = hitPoint != null || blockHit;
        Vec3 renderStart = start.m_82549_(dir.m_82490_(Math.max(0.0D, startOffset)));
        // hitBlock is set only when a block stopped the beam and no entity was hit before it.
        return new RVP_LaserBeam(start, renderStart, impact, impact, hit, hitEntity, vehicleHit, smoke,
                hitPoint == null && blockHit ? block.m_82425_() : null);
    }
}
