/*
 * Reduces a velocity's magnitude by a drag loss proportional to speed squared, and keeps its
 * direction. The loss is scaled by altitude factor and tick fraction and divided by mass. Invalid
 * inputs leave the velocity unchanged.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.world.phys.Vec3;

/**
 * Quadratic air-drag model applied to a velocity vector.
 */
public final class RVP_QuadraticAirDrag {
    private static final double MIN_VALID_MAGNITUDE = 1.0e-12D;
    private static final double KILOGRAMS_PER_TONNE = 1_000.0D;

    private RVP_QuadraticAirDrag() {
    }

    public static Vec3 apply(
            final Vec3 velocity,
            final double dragCoefficient,
            final double mass,
            final double altitudeFactor) {
        // Uses a tick fraction of 1.0, which applies one full step of drag.
        return apply(velocity, dragCoefficient, mass, altitudeFactor, 1.0D);
    }

    public static Vec3 apply(
            final Vec3 velocity,
            final double dragCoefficient,
            final double mass,
            final double altitudeFactor,
            final double tickFraction) {
        final double speed = velocity.m_82553_();
        // Any non-finite or non-positive input skips drag and returns the same instance, so bad
        // parameters never produce NaN.
        if (!Double.isFinite(speed) || speed <= MIN_VALID_MAGNITUDE
                || !Double.isFinite(dragCoefficient) || dragCoefficient <= 0.0D
                || !Double.isFinite(mass) || mass <= MIN_VALID_MAGNITUDE
                || !Double.isFinite(altitudeFactor) || altitudeFactor <= 0.0D
                || !Double.isFinite(tickFraction) || tickFraction <= 0.0D) {
            return velocity;
        }

        // Masses below 1 are multiplied by 1000, so 0.5 becomes 500 while 2 stays 2.
        final double dragMass = mass < 1.0D ? mass * KILOGRAMS_PER_TONNE : mass;
        // Example: coefficient 0.01, speed 10, mass 2, factors 1 gives 0.01*100/2 = 0.5.
        final double speedLoss = dragCoefficient * speed * speed / dragMass * altitudeFactor * tickFraction;
        if (!Double.isFinite(speedLoss) || speedLoss <= 0.0D) {
            return velocity;
        }

        final double remainingSpeed = Math.max(speed - speedLoss, 0.0D);
        // For that example, the remaining speed 9.5 scales the vector by 0.95. If the loss reaches
        // the speed, the result is exactly zero.
        return remainingSpeed <= MIN_VALID_MAGNITUDE ? Vec3.f_82478_ : velocity.m_82490_(remainingSpeed / speed);
    }
}
