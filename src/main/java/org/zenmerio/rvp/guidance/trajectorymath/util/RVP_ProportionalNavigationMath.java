package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Proportional-navigation steering with line-of-sight-rate acceleration.
 *
 * <p>The commanded lateral acceleration is {@code N * (omega x v)}, where
 * {@code omega} is the line-of-sight rate. It is turned into a velocity
 * request that keeps the current speed.</p>
 */
public final class RVP_ProportionalNavigationMath {
    /** Threshold for zero speed, range and acceleration. */
    private static final double EPSILON = 1.0e-8D;

    /** Maximum requested turn per tick, just under half a revolution. */
    private static final double MAX_REQUEST_TURN = 3.138592653589793D;

    private RVP_ProportionalNavigationMath() {
    }

    /** Outcome of the navigation solve. */
    public enum Status {
        ACTIVE,
        CAPTURE,
        PASSED_TARGET,
        COINCIDENT,
        ZERO_SPEED,
        INVALID
    }

    /**
     * Velocity request and the lateral-acceleration command used to derive
     * it. {@code requestedVelocity} preserves speed.
     */
    public record Solution(
            Vec3 requestedVelocity,
            Vec3 acceleration,
            Vec3 lineOfSightRate,
            double closingSpeed,
            Status status) {
    }

    /**
     * Steer the current velocity with the classical PN law.
     *
     * @param gain dimensionless navigation constant
     */
    public static Solution solve(
            final Vec3 missilePosition,
            final Vec3 missileVelocity,
            final Vec3 targetPosition,
            final Vec3 targetVelocity,
            final double gain) {
        Vec3 unchanged = finite(missileVelocity)
                ? missileVelocity
                : Vec3.f_82478_;
        if (!finite(missilePosition)
                || !finite(missileVelocity)
                || !finite(targetPosition)
                || !finite(targetVelocity)
                || !Double.isFinite(gain)
                || gain < 0.0D) {
            return unchanged(unchanged, Status.INVALID);
        }

        double speed = missileVelocity.m_82553_();
        if (!Double.isFinite(speed)) {
            return unchanged(unchanged, Status.INVALID);
        }
        if (speed <= EPSILON) {
            return unchanged(unchanged, Status.ZERO_SPEED);
        }

        Vec3 relative = targetPosition.m_82546_(missilePosition);
        double rangeSquared = relative.m_82556_();
        if (!Double.isFinite(rangeSquared)) {
            return unchanged(unchanged, Status.INVALID);
        }
        if (rangeSquared <= 1.0e-16D) {
            return unchanged(unchanged, Status.COINCIDENT);
        }

        double range = Math.sqrt(rangeSquared);
        Vec3 relativeVelocity = targetVelocity.m_82546_(missileVelocity);
        // The closing speed is positive while the range shrinks.
        double closingSpeed = -relative.m_82526_(relativeVelocity) / range;
        // The line-of-sight rate is (r x vRel) / |r|^2. The command is gain * (omega x vM), so it
        // is always perpendicular to the velocity.
        Vec3 lineOfSightRate = relative
                .m_82537_(relativeVelocity)
                .m_82490_(1.0D / rangeSquared);
        Vec3 acceleration = lineOfSightRate
                .m_82537_(missileVelocity)
                .m_82490_(gain);
        if (!Double.isFinite(closingSpeed)
                || !finite(lineOfSightRate)
                || !finite(acceleration)) {
            return unchanged(unchanged, Status.INVALID);
        }

        double accelerationMagnitude = acceleration.m_82553_();
        if (!Double.isFinite(accelerationMagnitude)) {
            return unchanged(unchanged, Status.INVALID);
        }

        // A target behind the missile and within one tick's travel counts as passed. The
        // diagnostics are kept, but the velocity is not changed.
        if (relative.m_82526_(missileVelocity) < 0.0D
                && range <= speed) {
            return new Solution(
                    unchanged,
                    acceleration,
                    lineOfSightRate,
                    closingSpeed,
                    Status.PASSED_TARGET);
        }

        if (accelerationMagnitude <= EPSILON) {
            // With gain 0 the acceleration is always zero, so the result is unchanged and ACTIVE
            // even when flying away from the target.
            if (gain > 0.0D && relative.m_82526_(missileVelocity) < 0.0D) {
                // Flying straight away from the target gives no PN
                // acceleration; steer along the line of sight instead.
                return new Solution(
                        relative.m_82490_(speed / range),
                        acceleration,
                        lineOfSightRate,
                        closingSpeed,
                        Status.CAPTURE);
            }
            return new Solution(
                    unchanged,
                    acceleration,
                    lineOfSightRate,
                    closingSpeed,
                    Status.ACTIVE);
        }

        // Rotate the velocity toward the acceleration by |a| / speed radians,
        // capped, keeping the current speed.
        double requestedTurn = Math.min(
                accelerationMagnitude / speed,
                MAX_REQUEST_TURN);
        // Because the acceleration is perpendicular to the velocity, this rotates the velocity in
        // their plane. Example: a stationary target at (100,0,0), velocity (0,2,0) and gain 3 give
        // acceleration (0.12,0,0), a turn of 0.06 rad.
        Vec3 turnedSpeed = missileVelocity.m_82490_(Math.cos(requestedTurn))
                .m_82549_(acceleration.m_82490_(
                        speed * Math.sin(requestedTurn) / accelerationMagnitude));
        Vec3 requestedVelocity = turnedSpeed.m_82541_().m_82490_(speed);
        return new Solution(
                requestedVelocity,
                acceleration,
                lineOfSightRate,
                closingSpeed,
                Status.ACTIVE);
    }

    /**
     * Blend the navigation direction toward the lead direction by
     * {@code leadWeight}; speed is then restored to {@code velocity}. A weight
     * of zero gives the navigation direction, a weight of one the lead
     * direction.
     */
    public static Vec3 blendDirectionRequest(
            final Vec3 velocity,
            final Vec3 navigationRequest,
            final Vec3 leadRequest,
            final double leadWeight) {
        if (!finite(velocity) || velocity.m_82556_() <= 1.0e-16D) {
            return Vec3.f_82478_;
        }
        if (!finite(navigationRequest)
                || navigationRequest.m_82556_() <= 1.0e-16D) {
            return velocity;
        }
        if (!finite(leadRequest) || leadRequest.m_82556_() <= 1.0e-16D) {
            return navigationRequest;
        }
        // A NaN or infinite weight selects the navigation direction.
        double blend = Double.isFinite(leadWeight)
                ? Mth.m_14008_(leadWeight, 0.0D, 1.0D)
                : 0.0D;
        if (blend <= 0.0D) {
            return navigationRequest.m_82541_().m_82490_(velocity.m_82553_());
        }
        if (blend >= 1.0D) {
            return leadRequest.m_82541_().m_82490_(velocity.m_82553_());
        }

        Vec3 navigation = navigationRequest.m_82541_();
        Vec3 lead = leadRequest.m_82541_();
        return RVP_BallisticTrajectoryMath.slerpDirection(navigation, lead, blend)
                .m_82490_(velocity.m_82553_());
    }

    private static Solution unchanged(
            final Vec3 velocity, final Status status) {
        // The zero acceleration, rate and closing speed here are placeholders and not measured
        // values.
        return new Solution(velocity, Vec3.f_82478_, Vec3.f_82478_, 0.0D, status);
    }

    private static boolean finite(final Vec3 vector) {
        return vector != null
                && RVP_BallisticTrajectoryMath.isFinite(vector);
    }
}
