/*
 * Decides per entity whether solid blocks lie between an explosion center and that entity, giving
 * 1.0 for a clear line and WALL_DAMAGE_FACTOR otherwise. snapshot runs compute for every entity in
 * the cube around the center and keeps only reduced factors, keyed by entity id; factorFor checks
 * one entity. compute moves each ray end out of a solid block where possible, then casts one block
 * ray between them.
 */
package org.zenmerio.rvp.weapon.effects;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.debug.RVP_ExplosionDebug;

public final class RVP_ExplosionWallOcclusion {
    /**
     * Used both when the ray is blocked and when the start cannot leave a solid block.
     */
    public static final float WALL_DAMAGE_FACTOR = 0.5F;

    /**
     * Nudge length in blocks; a nudge only helps when the point lies within 0.05 of a block face.
     */
    private static final double ENDPOINT_PROBE = 0.05;

    /**
     * Shared by all levels and threads, so at most one debug report is written per m_46467_ value.
     */
    private static long lastLoggedTick = Long.MIN_VALUE;

    private RVP_ExplosionWallOcclusion() {
    }

    public static Map<Integer, Float> snapshot(Level level, Vec3 center, double radius, @Nullable Vec3 flightDir) {
        // A set f_46443_ flag, null input or a nonpositive radius gives an empty map, meaning no
        // entity is shielded.
        if (level == null || level.f_46443_ || center == null || radius <= 0.0) {
            return Map.of();
        }
        Map<Integer, Float> factors = new HashMap<>();
        AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                            center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
        int scanned = 0;
        for (Entity entity : level.m_45976_(Entity.class, box)) {
            scanned++;
            float factor = compute(level, center, entity, flightDir);
            // Only reduced factors are kept, so an id missing from the map means a clear path.
            if (factor < 1.0F) {
                factors.put(entity.m_19879_(), factor);
            }
        }
        if (RVP_ExplosionDebug.enabled()) {
            long tick = level.m_46467_();
            if (lastLoggedTick != tick) {
                lastLoggedTick = tick;
                RVP_ExplosionDebug.wallOcclusion(level, center, radius, scanned, factors);
            }
        }
        return factors;
    }

    public static Map<Integer, Float> snapshot(Level level, Vec3 center, double radius) {
        return snapshot(level, center, radius, null);
    }

    public static float factorFor(Level level, Vec3 center, @Nullable Entity entity) {
        return factorFor(level, center, entity, null);
    }

    public static float factorFor(Level level, Vec3 center, @Nullable Entity entity, @Nullable Vec3 flightDir) {
        if (level == null || level.f_46443_ || center == null || entity == null) {
            return 1.0F;
        }
        return compute(level, center, entity, flightDir);
    }

    private static float compute(Level level, Vec3 center, Entity entity, @Nullable Vec3 flightDir) {
        // Aims at the center of the entity's bounding box; a target within 1.0E-4 of the explosion
        // counts as unshielded.
        Vec3 target = entity.m_20191_().m_82399_();
        Vec3 delta = target.m_82546_(center);
        double distance = delta.m_82553_();
        if (distance < 1.0E-4) {
            return 1.0F;
        }
        Vec3 direction = delta.m_82490_(1.0 / distance);
        // The start moves against flightDir when it has length, else back along the target line; a
        // projectile flying +x nudges its start toward -x.
        Vec3 probe = (flightDir != null && flightDir.m_82556_() > 1.0E-6)
                ? flightDir.m_82541_().m_82490_(-1.0)
                : direction.m_82490_(-1.0);
        Vec3 start = resolveStart(level, center, probe);
        if (start == null) {
            return WALL_DAMAGE_FACTOR;
        }
        Vec3 end = escapeEndpoint(level, target, direction.m_82490_(-1.0));
        // Both ends on the same point leave nothing to trace, so the entity counts as exposed.
        if (start.m_82557_(end) < 1.0E-6) {
            return 1.0F;
        }
        BlockHitResult hit = level.m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                null
        ));
        // COLLIDER mode with fluids ignored means blocks without a collision shape never shield.
        return hit.m_6662_() == HitResult.Type.MISS ? 1.0F : WALL_DAMAGE_FACTOR;
    }

    // Returns null when the center is buried in a solid block and a small step back does not leave it.
    @Nullable
    private static Vec3 resolveStart(Level level, Vec3 center, Vec3 probe) {
        if (!isSolidAt(level, center)) {
            return center;
        }
        BlockPos pos = BlockPos.m_274446_(center);
        // Example: center x=3.02 in block 3 with probe (-1,0,0) steps to 2.97 in block 2 and
        // becomes the start; center x=3.5 steps only to 3.45, still block 3, so null is returned.
        if (BlockPos.m_274446_(center.m_82549_(probe.m_82490_(ENDPOINT_PROBE))).equals(pos)) {
            return null;
        }
        return center.m_82549_(probe.m_82490_(ENDPOINT_PROBE));
    }

    // Nudges the target point out of a solid block towards the explosion, if a small step is enough.
    private static Vec3 escapeEndpoint(Level level, Vec3 point, Vec3 back) {
        if (!isSolidAt(level, point)) {
            return point;
        }
        BlockPos pos = BlockPos.m_274446_(point);
        // Unlike resolveStart, a step that stays in the block keeps the point and leaves the
        // decision to the ray.
        if (BlockPos.m_274446_(point.m_82549_(back.m_82490_(ENDPOINT_PROBE))).equals(pos)) {
            return point;
        }
        return point.m_82549_(back.m_82490_(ENDPOINT_PROBE));
    }

    private static boolean isSolidAt(Level level, Vec3 point) {
        BlockPos pos = BlockPos.m_274446_(point);
        if (!level.m_46805_(pos)) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        return !state.m_60812_(level, pos).m_83281_();
    }
}
