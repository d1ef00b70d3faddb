/*
 * Finds when and where a missile flying straight at its current speed can meet a target, measuring
 * time in ticks. The constant-velocity solve takes the smallest positive root of the quadratic for
 * equal path lengths. It falls back to a closing-speed estimate when there is no such root. The
 * constant-acceleration solve seeds Newton iterations from that result and returns it unchanged
 * when the iteration fails or misses by too much. Every result carries a status, and usable()
 * separates real points from the null, NaN failures.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.world.phys.Vec3;

/**
 * Intercept timing for a constant-speed missile against a target moving with
 * constant velocity or constant acceleration.
 */
public final class RVP_PredictiveInterceptMath {
    private static final double EPSILON = 1.0e-8D;
    /**
     * Cap, in ticks, on the closing-speed estimate (1200).
     */
    private static final double MAX_FALLBACK_TICKS = 20.0D * 60.0D;
    private static final int ACCELERATION_ITERATIONS = 8;
    /**
     * Cap, in ticks, on accelerated prediction times (120), both for the seed and for each Newton
     * step.
     */
    private static final double MAX_ACCELERATION_PREDICTION_TICKS = 20.0D * 6.0D;

    private RVP_PredictiveInterceptMath() {
    }

    /** Kind of timing solution. */
    public enum Status {
        QUADRATIC,
        LINEAR,
        ACCELERATED,
        CLOSING_APPROXIMATION,
        COINCIDENT,
        UNREACHABLE,
        INVALID
    }

    public record Solution(Vec3 point, double timeTicks, Status status) {
        /**
         * INVALID and UNREACHABLE results carry a null point and NaN time, so they are never
         * usable.
         */
        public boolean usable() {
            return point != null && Double.isFinite(timeTicks);
        }
    }

    /**
     * Solve the earliest positive interception time for straight missile and
     * target paths.
     */
    public static Solution solve(
            final Vec3 missilePosition,
            final Vec3 missileVelocity,
            final Vec3 targetPosition,
            final Vec3 targetVelocity) {
        if (!finite(missilePosition)
                || !finite(missileVelocity)
                || !finite(targetPosition)
                || !finite(targetVelocity)
                || missileVelocity.m_82553_() <= EPSILON) {
            return new Solution(null, Double.NaN, Status.INVALID);
        }

        Vec3 range = targetPosition.m_82546_(missilePosition);
        double rangeSquared = range.m_82556_();
        if (rangeSquared <= 1.0e-16D) {
            return new Solution(targetPosition, 0.0D, Status.COINCIDENT);
        }

        // Setting |range + vT t| equal to missile speed times t gives (|vT|^2 - s^2) t^2 + 2
        // (range . vT) t + |range|^2 = 0. A stationary target 100 away with speed 10 gives a =
        // -100, b = 0, c = 10000 and t = 10.
        double a = targetVelocity.m_82556_() - missileVelocity.m_82556_();
        double b = 2.0D * range.m_82526_(targetVelocity);
        double c = rangeSquared;
        double time = Double.NaN;
        Status status = Status.QUADRATIC;

        // With equal speeds the equation is b t + c = 0, whose root -c / b is positive only when b
        // is negative, that is, when the target moves against the range vector.
        if (Math.abs(a) < EPSILON) {
            if (b < -EPSILON) {
                time = -c / b;
                status = Status.LINEAR;
            }
        } else {
            double discriminant = b * b - 4.0D * a * c;
            if (Double.isFinite(discriminant) && discriminant >= 0.0D) {
                double sqrt = Math.sqrt(discriminant);
                // The q form avoids cancellation: the roots are q / a and c / q. In the example q
                // = -1000, giving 10 and -10, and the positive one is kept.
                double q = -0.5D * (b + Math.copySign(sqrt, b));
                double first = q / a;
                double second = Math.abs(q) > EPSILON ? c / q : Double.NaN;
                if (Double.isFinite(first) && first > 0.0D) {
                    time = first;
                }
                if (Double.isFinite(second) && second > 0.0D
                        && (!Double.isFinite(time) || second < time)) {
                    time = second;
                }
            }
        }

        if (!Double.isFinite(time) || time <= 0.0D) {
            // No positive root: estimate the time from the closing speed along
            // the line of sight, capped at the fallback limit.
            double closingRate = missileVelocity.m_82546_(targetVelocity)
                    .m_82526_(range.m_82541_());
            if (!Double.isFinite(closingRate) || closingRate <= EPSILON) {
                return new Solution(null, Double.NaN, Status.UNREACHABLE);
            }
            // For example, range 500 closing at 2 per tick gives 250 ticks, well under the 1200
            // cap.
            time = Math.min(Math.sqrt(rangeSquared) / closingRate, MAX_FALLBACK_TICKS);
            status = Status.CLOSING_APPROXIMATION;
        }

        // The intercept point is where the target will be after that time on its straight path.
        Vec3 point = targetPosition.m_82549_(targetVelocity.m_82490_(time));
        return finite(point)
                ? new Solution(point, time, status)
                : new Solution(null, Double.NaN, Status.INVALID);
    }

    /**
     * Solve for a target with constant acceleration.
     *
     * <p>Newton iterations are seeded from the constant-velocity solution,
     * which is returned instead when the iteration does not settle.
     */
    public static Solution solve(
            final Vec3 missilePosition,
            final Vec3 missileVelocity,
            final Vec3 targetPosition,
            final Vec3 targetVelocity,
            final Vec3 targetAcceleration) {
        // A non-finite or zero acceleration uses the constant-velocity solve unchanged.
        if (!finite(targetAcceleration)) {
            return solve(
                    missilePosition,
                    missileVelocity,
                    targetPosition,
                    targetVelocity);
        }
        if (targetAcceleration.m_82556_() <= 1.0e-16D) {
            return solve(
                    missilePosition,
                    missileVelocity,
                    targetPosition,
                    targetVelocity);
        }
        if (!finite(missilePosition)
                || !finite(missileVelocity)
                || !finite(targetPosition)
                || !finite(targetVelocity)
                || missileVelocity.m_82553_() <= EPSILON) {
            return new Solution(null, Double.NaN, Status.INVALID);
        }

        Vec3 range = targetPosition.m_82546_(missilePosition);
        double rangeLength = range.m_82553_();
        if (rangeLength <= EPSILON) {
            return new Solution(targetPosition, 0.0D, Status.COINCIDENT);
        }

        // The constant-velocity solution seeds the iteration and is the fallback.
        Solution constantAcceleration =
                solve(
                        missilePosition,
                        missileVelocity,
                        targetPosition,
                        targetVelocity);
        // The seed is the constant-velocity time, or else range over missile speed but at least 1
        // tick, and either way at most 120 ticks.
        double time = constantAcceleration.usable()
                ? Math.min(constantAcceleration.timeTicks(), MAX_ACCELERATION_PREDICTION_TICKS)
                : Math.min(MAX_ACCELERATION_PREDICTION_TICKS, Math.max(1.0D, rangeLength / missileVelocity.m_82553_()));

        double missileSpeed = missileVelocity.m_82553_();
        boolean converged = false;
        for (int i = 0; i < ACCELERATION_ITERATIONS; i++) {
            // Target position relative to the missile at time t: range + vT t + a t^2 / 2; the
            // residual is its length minus the distance the missile covers.
            Vec3 vector = range
                    .m_82549_(targetVelocity.m_82490_(time))
                    .m_82549_(targetAcceleration.m_82490_(0.5D * time * time));
            double distance = vector.m_82553_();
            // A zero distance ends the loop with time 0, and the check after the loop then returns
            // the constant-velocity solution.
            if (!Double.isFinite(distance) || distance <= EPSILON) {
                time = 0.0D;
                converged = true;
                break;
            }
            double residual = distance - missileSpeed * time;
            if (Math.abs(residual) <= 1.0e-5D) {
                converged = true;
                break;
            }
            Vec3 targetAtTime = targetVelocity.m_82549_(targetAcceleration.m_82490_(time));
            // Derivative of the residual: the rate at which that distance grows along the target's
            // velocity at time t, minus missile speed.
            double derivative = vector.m_82526_(targetAtTime) / distance - missileSpeed;
            if (!Double.isFinite(derivative) || Math.abs(derivative) <= EPSILON) {
                break;
            }
            // A step to zero or negative time, or a flat or non-finite derivative, stops the loop
            // with the last time kept but not converged.
            double next = time - residual / derivative;
            if (!Double.isFinite(next) || next <= EPSILON) {
                break;
            }
            time = Math.min(next, MAX_ACCELERATION_PREDICTION_TICKS);
        }
        if (!Double.isFinite(time) || time <= EPSILON) {
            return constantAcceleration;
        }
        Vec3 point = targetPosition
                .m_82549_(targetVelocity.m_82490_(time))
                .m_82549_(targetAcceleration.m_82490_(0.5D * time * time));
        // An unconverged time is still accepted if the miss stays within max(0.05, 5% of speed);
        // speed 4 allows 0.2.
        double radialResidual = Math.abs(point.m_82546_(missilePosition).m_82553_()
                - missileSpeed * time);
        if (!Double.isFinite(radialResidual)
                || !converged
                        && radialResidual
                        > Math.max(0.05D, missileSpeed * 0.05D)) {
            return constantAcceleration;
        }
        // A non-finite point after convergence is INVALID; otherwise the constant-velocity result
        // is returned.
        return finite(point)
                ? new Solution(point, time, Status.ACCELERATED)
                : converged
                        ? new Solution(null, Double.NaN, Status.INVALID)
                        : constantAcceleration;
    }

    private static boolean finite(final Vec3 vector) {
        return vector != null && RVP_BallisticTrajectoryMath.isFinite(vector);
    }
}
