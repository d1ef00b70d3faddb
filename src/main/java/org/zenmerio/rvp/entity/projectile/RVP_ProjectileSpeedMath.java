/*
 * Static helpers for projectile speed: the current speed is floored at 0.01 so it can serve as a
 * reference, and the peak never decreases or goes negative.
 */
package org.zenmerio.rvp.entity.projectile;

public final class RVP_ProjectileSpeedMath {
    public static final double MIN_REFERENCE_SPEED = 0.01D;

    private RVP_ProjectileSpeedMath() {
    }

    public static double resolveCurrentSpeed(double actualSpeed) {
        return Math.max(actualSpeed, MIN_REFERENCE_SPEED);
    }

    public static double resolvePeakSpeed(double previousPeak, double actualSpeed) {
        return Math.max(Math.max(previousPeak, actualSpeed), 0.0D);
    }
}
