package org.zenmerio.rvp.guidance.trajectorymath.util;

/**
 * Steering limits of one projectile for the current tick.
 *
 * <p>{@code rvpMaxGs} is null when the weapon sets no max-G limit; the turning
 * factor then stands in for it. {@code referenceSpeed} (blocks per tick) is the
 * speed at which the airframe has full aero authority, and
 * {@code densityFactor} is the air density relative to sea level.</p>
 */
public record RVP_AeroSteeringLimits(
        boolean enabled,
        boolean attackAngleEnabled,
        double attackAngleLimitDeg,
        double turnRateLimitDegPerTick,
        Double rvpMaxGs,
        float turningFactor,
        double referenceSpeed,
        double densityFactor) {
}
