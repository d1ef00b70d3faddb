package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Line-of-sight guidance for persistent target coordinates.
 *
 * <p>The controller turns the current velocity direction toward the current
 * line of sight by a fraction of the remaining angle. The fraction is the
 * navigation gain times speed over range, capped at 1, so the turn tightens
 * as the range shrinks.
 */
public final class RVP_PointGuidanceController {
    /** Multiplier on speed over range for the per-tick turn fraction. */
    private static final double NAVIGATION_GAIN = 3.0D;

    private static final double EPSILON = 1.0e-8D;

    private RVP_PointGuidanceController() {
    }

    /** Turn a velocity request at the missile's speed toward a fixed point. */
    public static Vec3 requestVelocity(
            final Vec3 position,
            final Vec3 velocity,
            final Vec3 target) {
        if (position == null
                || target == null
                || velocity == null) {
            // Null or non-finite input gives a zero request rather than the current velocity.
            return Vec3.f_82478_;
        }
        if (!RVP_BallisticTrajectoryMath.isFinite(position)
                || !RVP_BallisticTrajectoryMath.isFinite(target)
                || !RVP_BallisticTrajectoryMath.isFinite(velocity)) {
            return Vec3.f_82478_;
        }
        Vec3 lineOfSight = target.m_82546_(position);
        double range = lineOfSight.m_82553_();
        double speed = velocity.m_82553_();
        if (range <= EPSILON || speed <= EPSILON) {
            // With zero range or zero speed there is no direction to turn toward, so the velocity
            // is returned unchanged.
            return velocity;
        }
        if (velocity.m_82526_(lineOfSight) / range < 0.0D
                && range <= speed) {
            // Target already passed within one tick: keep the current velocity.
            return velocity;
        }
        // Example: speed 2 and range 60 give 0.1 of the remaining angle per tick. At a range of 6
        // or less the fraction is 1, and the request points straight at the target.
        double turnRate = Mth.m_14008_(
                NAVIGATION_GAIN * speed / range, 0.0D, 1.0D);
        // Both inputs are normalized before the slerp, and the result is scaled back so the speed
        // is preserved.
        return RVP_BallisticTrajectoryMath.slerpDirection(
                velocity.m_82490_(1.0D / speed), lineOfSight.m_82490_(1.0D / range), turnRate).m_82490_(speed);
    }

    /**
     * Solve a fixed-coordinate pursuit state using the point guidance velocity
     * request.
     */
    public static RVP_AttackAngleSolution solve(
            final Vec3 position,
            final Vec3 velocity,
            final Vec3 target,
            final RVP_AttackAngleState state,
            final org.zenmerio.rvp.guidance.trajectorymath.util.RVP_AeroSteeringLimits limits,
            final RVP_PropulsionMath.MotorState motor,
            final double mass) {
        // Only the steering part of the result is returned.
        return RVP_PIPAttackAngleController.solveVelocityRequest(
                velocity, state, requestVelocity(position, velocity, target),
                limits, motor, mass).steering();
    }
}
