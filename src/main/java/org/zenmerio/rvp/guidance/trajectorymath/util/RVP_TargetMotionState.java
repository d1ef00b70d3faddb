/*
 * Holds a target's position, velocity, acceleration and a confidence weight, and extrapolates
 * position and velocity over a bounded horizon. Each query sanitizes first, so non-finite vectors
 * act as zero and confidence stays in [0, 1]. Confidence scales only the acceleration term.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.world.phys.Vec3;

/**
 * Immutable target motion state.
 */
public record RVP_TargetMotionState(
        Vec3 position,
        Vec3 velocity,
        Vec3 acceleration,
        double confidence) {
    public static final RVP_TargetMotionState EMPTY = new RVP_TargetMotionState(Vec3.f_82478_, Vec3.f_82478_, Vec3.f_82478_, 0.0D);
    /**
     * Prediction horizon cap in ticks. Larger or negative requests are clamped into 0..120, and
     * NaN becomes 0.
     */
    private static final double MAX_PREDICTION_TICKS = 120.0D;

    /**
     * Rebuilds rather than rejects, so a null or non-finite component becomes zero instead of
     * throwing.
     */
    public RVP_TargetMotionState sanitized() {
        final Vec3 safePosition = finite(this.position) ? this.position : Vec3.f_82478_;
        final Vec3 safeVelocity = finite(this.velocity) ? this.velocity : Vec3.f_82478_;
        final Vec3 safeAcceleration = finite(this.acceleration) ? this.acceleration : Vec3.f_82478_;
        final double safeConfidence = Double.isFinite(this.confidence) ? Math.max(0.0D, Math.min(1.0D, this.confidence)) : 0.0D;
        return new RVP_TargetMotionState(safePosition, safeVelocity, safeAcceleration, safeConfidence);
    }

    public Vec3 predictPosition(final double ticks) {
        final RVP_TargetMotionState safe = this.sanitized();
        final double t = Double.isFinite(ticks) ? Math.max(0.0D, Math.min(MAX_PREDICTION_TICKS, ticks)) : 0.0D;
        // Computes p + v*t + 0.5*c*a*t². For example, with acceleration y -0.1, confidence 0.5 and
        // t 10, the acceleration term is 0.5*0.5*100*-0.1 = -2.5.
        return safe.position
                .m_82549_(safe.velocity.m_82490_(t))
                .m_82549_(safe.acceleration.m_82490_(0.5D * safe.confidence * t * t));
    }

    public Vec3 predictVelocity(final double ticks) {
        final RVP_TargetMotionState safe = this.sanitized();
        final double t = Double.isFinite(ticks) ? Math.max(0.0D, Math.min(MAX_PREDICTION_TICKS, ticks)) : 0.0D;
        // Computes v + c*a*t, which matches the derivative of predictPosition within the clamped
        // range.
        return safe.velocity.m_82549_(safe.acceleration.m_82490_(safe.confidence * t));
    }

    public Vec3 effectiveAcceleration() {
        final RVP_TargetMotionState safe = this.sanitized();
        return safe.acceleration.m_82490_(safe.confidence);
    }

    public RVP_TargetMotionState withPosition(final Vec3 newPosition) {
        // Also re-sanitizes the carried fields, so a null or non-finite position becomes zero.
        return new RVP_TargetMotionState(newPosition, this.velocity, this.acceleration, this.confidence).sanitized();
    }

    public static RVP_TargetMotionState stationary(final Vec3 position) {
        // Zero confidence means any later acceleration is ignored until confidence is set.
        return new RVP_TargetMotionState(position, Vec3.f_82478_, Vec3.f_82478_, 0.0D).sanitized();
    }

    private static boolean finite(final Vec3 value) {
        // A null vector counts as not finite.
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }
}
