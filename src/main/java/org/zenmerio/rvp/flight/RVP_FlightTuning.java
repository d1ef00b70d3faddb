/*
 * Holds the gains, step limits, tolerances and tick counts used by the flight controller. The
 * compact constructor passes each double through RVP_FlightMath.bounded with a default, a minimum
 * and a maximum. The two tick counts are clamped to 1..200.
 */
package org.zenmerio.rvp.flight;

/** 飞行控制调参；构造时将各项钳制到允许范围，非法值回落到默认值。 */
public record RVP_FlightTuning(
        double headingToBank,
        double bankGain,
        double bankRateDamping,
        double altitudeGain,
        double climbGain,
        double speedGain,
        double maximumInputStep,
        double maximumThrottleStep,
        double terrainLookAheadSeconds,
        double headingToleranceDeg,
        double altitudeTolerance,
        double speedToleranceFactor,
        int captureTicks,
        int recoveryHoldTicks
) {

    public RVP_FlightTuning {
        headingToBank = RVP_FlightMath.bounded(headingToBank, 0.60, 0.1, 3.0);
        bankGain = RVP_FlightMath.bounded(bankGain, 0.035, 0.001, 0.2);
        bankRateDamping = RVP_FlightMath.bounded(bankRateDamping, 0.001, 0.0, 0.1);
        altitudeGain = RVP_FlightMath.bounded(altitudeGain, 0.08, 0.01, 1.0);
        climbGain = RVP_FlightMath.bounded(climbGain, 0.16, 0.01, 1.0);
        speedGain = RVP_FlightMath.bounded(speedGain, 0.30, 0.01, 5.0);
        maximumInputStep = RVP_FlightMath.bounded(maximumInputStep, 0.12, 0.01, 1.0);
        maximumThrottleStep = RVP_FlightMath.bounded(maximumThrottleStep, 2.0, 0.1, 10.0);
        terrainLookAheadSeconds = RVP_FlightMath.bounded(terrainLookAheadSeconds, 2.0, 0.5, 4.0);
        headingToleranceDeg = RVP_FlightMath.bounded(headingToleranceDeg, 12.0, 1.0, 45.0);
        altitudeTolerance = RVP_FlightMath.bounded(altitudeTolerance, 10.0, 1.0, 50.0);
        speedToleranceFactor = RVP_FlightMath.bounded(speedToleranceFactor, 0.15, 0.01, 0.5);
        // Integers are clamped directly and have no default. For example, 0 becomes 1 and 500
        // becomes 200.
        captureTicks = Math.max(1, Math.min(200, captureTicks));
        recoveryHoldTicks = Math.max(1, Math.min(200, recoveryHoldTicks));
    }

    public static RVP_FlightTuning smoothCruise() {
        // Each value equals the default given in the constructor above.
        return new RVP_FlightTuning(0.60, 0.035, .001, .080, .160, .300, .120, 2.0, 2.0, 12.0, 10.0, .15, 20, 30);
    }

    public static RVP_FlightTuning responsiveFlight() {
        // Compared with smoothCruise, the gains and step limits are higher and captureTicks drops
        // from 20 to 10. Every value lies inside the constructor's ranges.
        return new RVP_FlightTuning(.900, .040, .001, .120, .180, .400, .200, 3.0, 2.5, 10.0, 10.0, .15, 10, 25);
    }
}
