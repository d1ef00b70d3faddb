/*
 * Scores whether an infrared search detects a target. The helpers build a base score from size,
 * heat, distance and speed, with every term clamped to 0..1 by unit. detects then adds a
 * visibility term of up to 0.3 and compares the sum with 0.5, so even at full visibility the base
 * must exceed 0.2.
 */
package org.zenmerio.rvp.guidance;

public final class RVP_InfraredSearchConfidence {
    private static final double THRESHOLD = 0.5;
    private static final double FULL_APPARENT_SIZE = 0.04;
    private static final double MISSILE_DISTANCE_FALLOFF = 336.0;

    private RVP_InfraredSearchConfidence() {}

    public static double vehicleBase(double apparentSize, double heat) {
        return 0.3 * unit(apparentSize / FULL_APPARENT_SIZE) + 0.4 * unit(heat);
    }

    public static double vehicleHeat(double eyeDistance, boolean engineRunning) {
        // Heat falls linearly to zero at an eye distance of 640 and is cut to 15% with the engine
        // off; 320 with the engine running gives 0.5.
        return unit(1.0 - eyeDistance / 640.0) * (engineRunning ? 1.0 : 0.15);
    }

    public static double fixedWingHeat(double speed, double throttle, boolean engineRunning) {
        double motion = 0.18 * unit(speed / 3.0);
        if (!engineRunning) {
            return motion * 0.15;
        }
        double throttleHeat = 0.10 * unit(throttle / 100.0);
        // Throttle above 100 adds a flat 0.2, so the running maximum is 0.48.
        return motion + throttleHeat + (throttle > 100.0 ? 0.2 : 0.0);
    }

    public static double missileBase(double distance, double speed, boolean engineRunning) {
        double proximity = unit(1.0 - distance / MISSILE_DISTANCE_FALLOFF);
        double heat = (0.06 + 0.8 * unit(speed / 5.0)) * (engineRunning ? 1.0 : 0.12);
        // Squaring proximity makes it fall faster with distance; distance 168 and speed 5 with the
        // engine running gives 0.075 + 0.344 = 0.419.
        return 0.3 * proximity * proximity + 0.4 * heat;
    }

    public static boolean detects(double base, double visibility) {
        // Zero or negative visibility never detects, whatever the base score.
        return visibility > 0.0 && base + 0.3 * unit(visibility) > THRESHOLD;
    }

    private static double unit(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
