/*
 * Models a projectile's rocket motor tick by tick and applies its push. resolveMotorState gives
 * the thrust, mass and burn state at a tick. accelerationPerTick turns thrust and mass into blocks
 * per tick squared. applyThrust adds that acceleration along the body axis, scaled by the part of
 * a tick being stepped. No method keeps state.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.weapon.data.RVP_ProjectileData;

/**
 * Rocket-motor thrust applied along the body axis.
 */
public final class RVP_PropulsionMath {
    private static final double MIN_VALID_MAGNITUDE = 1.0e-12D;
    private static final double KILOGRAMS_PER_TONNE = 1_000.0D;
    /** One m/s^2 in blocks per tick squared (20 ticks a second). */
    private static final double TICKS_PER_SECOND_SQUARED = 400.0D;

    private RVP_PropulsionMath() {
    }

    /**
     * Motor output at one tick: thrust in newtons, current mass, and whether
     * the motor is burning.
     */
    public record MotorState(double thrust, double mass, boolean burning) {
    }

    /**
     * The motor of a projectile at a tick after ignition. The first pulse burns for the resolved
     * burn time while the mass falls linearly to the dry mass; with the second pulse lit, it burns
     * on for its own burn time at its own thrust. No propulsion gives an idle motor at full mass.
     */
    public static MotorState resolveMotorState(final RVP_ProjectileData data, final int tick, final boolean secondPulse) {
        final double wet = data.getMass();
        final double dry = data.getDryMass();
        if (!data.usesPropulsion()) {
            return new MotorState(0.0D, wet, false);
        }
        final double burn = data.getResolvedMotorBurnTime();
        // A negative tick counts as the moment of ignition.
        final double t = Math.max(tick, 0);
        // Example: wet mass 100, dry mass 60 and a 40-tick burn give 100 - 40 * 0.25 = 90 at tick
        // 10. From tick 40 on, the mass stays at 60.
        final double mass = wet - (wet - dry) * Math.min(t / burn, 1.0D);
        if (t < burn) {
            return new MotorState(data.getThrust(), mass, true);
        }
        // The second pulse runs from the end of the first burn for its own burn time. It fires
        // only when the caller lights it and the data allows one, and the mass stays at the dry
        // value throughout.
        if (secondPulse && data.usesSecondPulse() && t < burn + data.getResolvedSecondPulseBurnTime()) {
            return new MotorState(data.getSecondPulseThrust(), dry, true);
        }
        return new MotorState(0.0D, dry, false);
    }

    /**
     * Thrust over mass in blocks per tick squared. A mass below 1 is read as
     * tonnes, as in the drag model, so 1000 N on 0.1 gives 0.025.
     */
    public static double accelerationPerTick(final double thrust, final double mass) {
        if (!Double.isFinite(thrust) || thrust <= 0.0D
                || !Double.isFinite(mass) || mass <= MIN_VALID_MAGNITUDE) {
            return 0.0D;
        }
        // Example in kilograms: 2000 N on 50 gives 40 m/s^2, which divided by 400 is 0.1 per tick
        // squared.
        final double kilograms = mass < 1.0D ? mass * KILOGRAMS_PER_TONNE : mass;
        return thrust / kilograms / TICKS_PER_SECOND_SQUARED;
    }

    /**
     * Add the motor's acceleration for {@code tickFraction} of a tick along
     * the body direction. A missing or idle motor leaves the velocity as it is.
     */
    public static Vec3 applyThrust(
            final Vec3 velocity,
            final Vec3 bodyDirection,
            final MotorState motor,
            final double tickFraction) {
        if (velocity == null || motor == null || !motor.burning()
                || !Double.isFinite(tickFraction) || tickFraction <= 0.0D) {
            return velocity;
        }
        // A step of half a tick gives half the per-tick acceleration.
        final double acceleration = accelerationPerTick(motor.thrust(), motor.mass()) * tickFraction;
        if (acceleration <= 0.0D) {
            return velocity;
        }
        // Without a usable body direction the thrust acts along the velocity.
        Vec3 axis = bodyDirection != null && RVP_BallisticTrajectoryMath.isFinite(bodyDirection)
                && bodyDirection.m_82556_() > 1.0e-16D ? bodyDirection : velocity;
        if (!RVP_BallisticTrajectoryMath.isFinite(axis) || axis.m_82556_() <= 1.0e-16D) {
            return velocity;
        }
        // The axis is normalised, so only the acceleration sets how much length is added.
        return velocity.m_82549_(axis.m_82490_(acceleration / axis.m_82553_()));
    }
}
