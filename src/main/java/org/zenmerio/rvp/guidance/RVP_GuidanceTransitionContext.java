/*
 * Snapshots what the phase switch compares against: the flight tick and the straight and
 * horizontal distances from the projectile to its target. from reads the target through
 * resolveTarget on each call, so an entity target that no longer passes the live check drops to
 * the stored target point.
 */
package org.zenmerio.rvp.guidance;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;

/**
 * What the MAIN to TERMINAL switch is judged on: the flight tick and the distances to the target,
 * -1 when there is no target.
 */
public record RVP_GuidanceTransitionContext(int tick, double targetDistance, double targetHorizontalDistance) {
    public static RVP_GuidanceTransitionContext from(RVP_BaseBullet projectile) {
        Vec3 target = resolveTarget(projectile);
        if (target == null) {
            // Both distances use -1 as a sentinel, so a test such as distance at most X would pass
            // with no target unless it rejects negatives first.
            return new RVP_GuidanceTransitionContext(projectile.getFlightTickCount(), -1.0D, -1.0D);
        }
        Vec3 offset = target.m_82546_(projectile.m_20182_());
        return new RVP_GuidanceTransitionContext(
                projectile.getFlightTickCount(),
                offset.m_82553_(),
                Math.sqrt(offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_));
    }

    /**
     * A live target entity's box centre, else the guidance target point, else null.
     */
    @Nullable
    public static Vec3 resolveTarget(RVP_BaseBullet projectile) {
        Entity entity = projectile.getTargetEntity();
        if (entity != null && entity.m_6084_()) {
            return entity.m_20191_().m_82399_();
        }
        return projectile.getTargetPos();
    }
}
