/*
 * Converts an RVP_GuidanceIntent into steering for one tick, the step after a source has
 * evaluated. It picks a requested velocity through a fallback chain: proportional navigation, then
 * point pursuit, then the plain line to the point. That velocity goes to RVP_WireGuidanceSteering
 * with a scaled turning factor. It also records the intent's point on the projectile, which
 * inertial guidance and active radar activation later fall back to.
 */
package org.zenmerio.rvp.guidance;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_BallisticTrajectoryMath;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_PointGuidanceController;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_ProportionalNavigationMath;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

/**
 * Turns a successful guidance intent into this tick's steering.
 */
public final class RVP_GuidanceRuntimeMath {
    /**
     * Navigation constant of the proportional-navigation law used for homing on an entity.
     */
    public static final double NAVIGATION_GAIN = 4.0D;

    private RVP_GuidanceRuntimeMath() {
    }

    /**
     * Direct intents steer straight at their point; homing intents lead a moving entity by
     * proportional navigation and fly pursuit at a fixed point. Either way the turn goes through
     * the wire steering limits with the weapon's turning factor times the intent's scale. The
     * point becomes the projectile's last guidance position. False when the intent has no usable
     * point.
     */
    public static boolean applyIntent(RVP_GuidanceRuntimeContext context, RVP_GuidanceIntent intent) {
        RVP_BaseBullet projectile = context.projectile();
        Vec3 point = intent.point();
        // Success is checked first, and the factories only mark an intent successful when it has a
        // non-null point, so isFinite always sees a real point here.
        if (!intent.success() || !RVP_BallisticTrajectoryMath.isFinite(point)) {
            return false;
        }
        // Recorded for every usable intent, direct or homing, before any steering is applied.
        projectile.recordGuidancePoint(point);
        RVP_WeaponData data = context.data();
        // Example: a turning factor of 0.4 with a scale of 1 gives 0.4; without weapon data the
        // intent's scale alone is used.
        double turning = (data == null ? 1.0D : data.getProjectileData().getTurningFactor()) * intent.turningScale();
        Vec3 position = projectile.m_20182_();
        if (intent.direct()) {
            // Direct intents bypass both velocity solvers and ask for the plain line from the
            // projectile to the point.
            RVP_WireGuidanceSteering.applyFromDirection(projectile, point.m_82546_(position), turning);
            return true;
        }
        Vec3 velocity = projectile.m_20184_();
        Vec3 request = null;
        Entity entity = intent.entity();
        if (entity != null) {
            // The target's own velocity feeds the solve, so a moving entity is led. Any status
            // other than ACTIVE leaves request null, and the step below falls through to pursuit.
            RVP_ProportionalNavigationMath.Solution pn = RVP_ProportionalNavigationMath.solve(
                    position, velocity, point, entity.m_20184_(), NAVIGATION_GAIN);
            if (pn.status() == RVP_ProportionalNavigationMath.Status.ACTIVE) {
                request = pn.requestedVelocity();
            }
        }
        // A near-zero answer (squared length at most 1e-12) counts as no answer, since it gives no
        // direction to turn toward.
        if (request == null || request.m_82556_() <= 1.0E-12D) {
            request = RVP_PointGuidanceController.requestVelocity(position, velocity, point);
        }
        if (request.m_82556_() <= 1.0E-12D) {
            // Standing still: aim straight at the point.
            request = point.m_82546_(position);
        }
        RVP_WireGuidanceSteering.applyFromDirection(projectile, request, turning);
        return true;
    }
}
