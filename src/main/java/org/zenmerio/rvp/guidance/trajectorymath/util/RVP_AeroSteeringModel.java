/*
 * Limits how far a guided projectile may turn its velocity in one tick. availableGs takes the
 * max-G limit, or the load a turning factor is worth when none is set, and scales it by dynamic
 * pressure. turnAngleForGs turns that load into the largest heading change at the current speed.
 * solve caps the request by that angle and by the per-tick turn-rate limit, rotates along the
 * great circle with RVP_BallisticTrajectoryMath, then takes induced drag off the new speed and
 * reports which limit bound.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.vehicle.PhysicsEngine;

/**
 * Aerodynamic turn limits: the available lateral load scales with dynamic
 * pressure, and one tick's turn is the angle whose velocity change that load
 * can supply.
 */
public final class RVP_AeroSteeringModel {
    private static final double EPSILON = 1.0e-8D;
    /** Share of the speed lost per tick to induced drag at full available load. */
    private static final double INDUCED_DRAG_AT_FULL_LOAD = 0.005D;

    private RVP_AeroSteeringModel() {
    }

    /**
     * Dynamic pressure relative to sea level at the reference speed, clamped
     * to 0..1: density * (speed / referenceSpeed)^2. Half the reference speed
     * gives 0.25. Without a usable reference speed the current speed is the
     * reference; a non-finite density counts as sea level.
     */
    public static double resolveDynamicPressureFactor(final double speed, final RVP_AeroSteeringLimits limits) {
        // Zero here also makes availableGs zero, so a stopped or invalid speed allows no aero
        // turn.
        if (limits == null || !Double.isFinite(speed) || speed <= 0.0D) {
            return 0.0D;
        }
        // A negative density is floored at 0.
        double density = Double.isFinite(limits.densityFactor()) ? Math.max(limits.densityFactor(), 0.0D) : 1.0D;
        // With the current speed as the reference, the ratio is 1 and the factor is just the
        // density, clamped to 1.
        double reference = Double.isFinite(limits.referenceSpeed()) && limits.referenceSpeed() > EPSILON
                ? limits.referenceSpeed() : speed;
        double ratio = speed / reference;
        // Example: speed 2, reference 4 and density 0.8 give 0.8 * 0.25 = 0.2. Flying faster than
        // the reference cannot lift the factor above 1.
        return Mth.m_14008_(density * ratio * ratio, 0.0D, 1.0D);
    }

    /**
     * The load in g that a turning factor pulls at {@code referenceSpeed} for
     * a request at right angles: the factor turns the heading by
     * atan2(f, 1 - f), a velocity change of 2 * speed * sin(turn / 2).
     */
    public static double equivalentGsFromTurningFactor(final double turningFactor, final double referenceSpeed) {
        if (!Double.isFinite(turningFactor) || !Double.isFinite(referenceSpeed) || referenceSpeed <= 0.0D) {
            return 0.0D;
        }
        // Factor 0 gives no turn and 0 g. Factor 1 gives atan2(1, 0) = pi/2, a load of about 1.414
        // * referenceSpeed / G.
        double factor = Mth.m_14008_(turningFactor, 0.0D, 1.0D);
        double turn = Math.atan2(factor, 1.0D - factor);
        return 2.0D * referenceSpeed * Math.sin(turn * 0.5D) / PhysicsEngine.G;
    }

    /**
     * Lateral load available at this speed, in g: the max-G limit, or the
     * turning factor's equivalent load when none is set, scaled by dynamic
     * pressure.
     */
    public static double availableGs(final double speed, final RVP_AeroSteeringLimits limits) {
        if (limits == null || !Double.isFinite(speed) || speed <= 0.0D) {
            return 0.0D;
        }
        double reference = Double.isFinite(limits.referenceSpeed()) && limits.referenceSpeed() > EPSILON
                ? limits.referenceSpeed() : speed;
        // An explicit max-G limit always wins over the turning factor, even when it is zero, which
        // then allows no load.
        double base = limits.rvpMaxGs() != null
                ? limits.rvpMaxGs()
                : equivalentGsFromTurningFactor(limits.turningFactor(), reference);
        if (!Double.isFinite(base) || base <= 0.0D) {
            return 0.0D;
        }
        return base * resolveDynamicPressureFactor(speed, limits);
    }

    /**
     * Turn {@code current} toward {@code desired} within the aero load and the
     * turn-rate limit. The result has the speed of {@code desired}, less the
     * induced drag of the load pulled.
     */
    public static RVP_AeroSteeringSolution solve(
            final Vec3 current,
            final Vec3 desired,
            final RVP_AeroSteeringLimits limits) {
        // A non-finite current velocity becomes zero. With limits enabled, the speed test below
        // then treats it as having no heading.
        Vec3 velocity = RVP_BallisticTrajectoryMath.isFinite(current) ? current : Vec3.f_82478_;
        // Without a usable request the current velocity is kept.
        if (!RVP_BallisticTrajectoryMath.isFinite(desired) || desired.m_82556_() <= 1.0e-16D) {
            return new RVP_AeroSteeringSolution(velocity, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D,
                    RVP_AeroSteeringSolution.LimitReason.NONE);
        }
        double requested = RVP_BallisticTrajectoryMath.angleBetween(velocity, desired);
        // Without limits the request passes through unchanged.
        if (limits == null || !limits.enabled()) {
            // Available is reported as pi, the largest turn there is.
            return new RVP_AeroSteeringSolution(desired, requested, Math.PI, 0.0D, 0.0D, 0.0D,
                    RVP_AeroSteeringSolution.LimitReason.DISABLED);
        }
        double speed = velocity.m_82553_();
        // With no current heading there is nothing to turn from, so the request is taken as is.
        if (speed <= EPSILON) {
            return new RVP_AeroSteeringSolution(desired, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D,
                    RVP_AeroSteeringSolution.LimitReason.NONE);
        }
        double gs = availableGs(speed, limits);
        double loadTurn = turnAngleForGs(gs, speed);
        double rateTurn = Double.isFinite(limits.turnRateLimitDegPerTick()) && limits.turnRateLimitDegPerTick() > 0.0D
                ? Math.toRadians(limits.turnRateLimitDegPerTick()) : Math.PI;
        // Example: 0.2 rad of load turn and a 0.1 rad rate limit leave 0.1 rad available. A 0.3
        // rad request is cut to 0.1 with reason TURN_RATE, because the load limit was the looser
        // one.
        double available = Math.min(loadTurn, rateTurn);
        double turn = requested;
        RVP_AeroSteeringSolution.LimitReason reason = RVP_AeroSteeringSolution.LimitReason.NONE;
        if (requested > available) {
            turn = available;
            // On a tie, the aero limit is named.
            reason = loadTurn <= rateTurn
                    ? RVP_AeroSteeringSolution.LimitReason.AERO_G
                    : RVP_AeroSteeringSolution.LimitReason.TURN_RATE;
        }
        double outputSpeed = desired.m_82553_();
        // A full turn takes the desired direction exactly. A capped one moves turn/requested of
        // the way, which is a third in the example above.
        Vec3 direction = turn >= requested
                ? desired.m_82490_(1.0D / outputSpeed)
                : RVP_BallisticTrajectoryMath.slerpDirection(velocity, desired, turn / requested);
        // The load is the g pulled for this turn over the g available, 1 when the aero limit binds.
        double pulledGs = 2.0D * speed * Math.sin(turn * 0.5D) / PhysicsEngine.G;
        double load = gs > EPSILON ? Mth.m_14008_(pulledGs / gs, 0.0D, 1.0D) : 0.0D;
        // Induced drag grows with the square of the load.
        double dragLoss = INDUCED_DRAG_AT_FULL_LOAD * load * load * outputSpeed;
        return new RVP_AeroSteeringSolution(direction.m_82490_(outputSpeed - dragLoss), turn, available,
                load, gs, dragLoss, reason);
    }

    /**
     * Largest heading change in one tick for a velocity change of {@code gs} g
     * at {@code speed}: the chord angle 2 * asin(gs * G / (2 * speed)), pi when
     * the load can reverse the velocity outright.
     */
    static double turnAngleForGs(final double gs, final double speed) {
        // Written as negated comparisons so that NaN inputs also give 0.
        if (!(gs > 0.0D) || !(speed > EPSILON)) {
            return 0.0D;
        }
        // Once gs * G reaches twice the speed, the clamp holds the asin at pi/2 and the result at
        // pi.
        return 2.0D * Math.asin(Mth.m_14008_(gs * PhysicsEngine.G / (2.0D * speed), 0.0D, 1.0D));
    }
}
