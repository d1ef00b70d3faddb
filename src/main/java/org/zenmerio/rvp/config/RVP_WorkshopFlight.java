/*
 * Estimates the top level airspeed and best climb rate of a fixed-wing vehicle, and the best climb
 * of a rotary-wing vehicle, from JSON attributes by searching per-tick motion equations. fixed()
 * validates mass, thrust and drag, converts them to per-tick terms, and scans angles of attack
 * once with the base wing. When the vehicle has both sweep switches, it scans again with the
 * wing-sweep factors, and both scans keep their best values in one shared two-slot array.
 * rotaryClimb() instead steps a velocity simulation for each rotor tilt until the velocity
 * settles. Invalid inputs give null results.
 */
package org.zenmerio.rvp.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.zenmerio.vehicle.custom.vehicle.FixedWingVehicleDataPojo;
import org.zenmerio.vehicle.util.PhysicsHelper;

record RVP_WorkshopFlight(Double airspeed, Double climb) {
    /**
     * A fresh default attributes object supplies thrust_k and the angle-of-attack limits when the
     * JSON omits them.
     */
    private static final FixedWingVehicleDataPojo.FixedWingAttributes DEFAULTS = new FixedWingVehicleDataPojo.FixedWingAttributes();
    // Gravity applied per tick
    private static final double G = 0.024500001221895218;

    static RVP_WorkshopFlight fixed(JsonObject root, JsonObject attributes, Double mass) {
        Double thrust = RVP_WorkshopData.number(attributes, "thrust");
        Double kMin = RVP_WorkshopData.number(attributes, "air_drag_k_min");
        Double kMax = RVP_WorkshopData.number(attributes, "air_drag_k_max");
        Double liftToDrag = RVP_WorkshopData.number(attributes, "lift_to_drag_k");
        // A missing or non-positive figure, a maximum drag below the minimum, or a non-empty
        // thrust_part_id gives no estimate at all.
        if (mass == null || mass <= 0 || thrust == null || thrust <= 0
                || kMin == null || kMin <= 0 || kMax == null || kMax < kMin
                || liftToDrag == null || liftToDrag <= 0
                || !RVP_WorkshopData.text(root, "thrust_part_id").isEmpty()) {
            return new RVP_WorkshopFlight(null, null);
        }

        Double multiplier = RVP_WorkshopData.number(attributes, "thrust_k");
        double boost = multiplier == null ? DEFAULTS.thrustK : multiplier;
        // Math.max keeps the multiplier at 1 or more, so a thrust_k of 0.5 acts as 1.0 and never
        // reduces thrust.
        double horizontalThrust = PhysicsHelper.accelerationPerTick(thrust * Math.max(1.0, boost), mass);
        // Both drag coefficients are divided by mass so they sit on the same per-mass scale as the
        // per-tick thrust.
        double orthogonalDrag = kMin / mass;
        double inducedDrag = kMax / mass;

        Double min = RVP_WorkshopData.number(attributes, "angle_of_attack_min");
        Double max = RVP_WorkshopData.number(attributes, "angle_of_attack_max");
        double minDegrees = min == null ? DEFAULTS.angleOfAttackMin : min;
        double maxDegrees = max == null ? DEFAULTS.angleOfAttackMax : max;
        // scanWing divides by maxDegrees in its lift formula, so a zero or negative maximum, or a
        // minimum above the maximum, gives no estimate.
        if (maxDegrees <= 0 || minDegrees > maxDegrees) return new RVP_WorkshopFlight(null, null);
        double[] result = new double[2];
        scanWing(result, horizontalThrust, orthogonalDrag, inducedDrag, liftToDrag, minDegrees, maxDegrees);

        JsonObject sweep = RVP_WorkshopData.object(root, "wing_sweep");
        // The swept scan writes into the same result array, so each figure is the better of the
        // two wing states.
        if (sweep != null && hasSweepControls(root)) {
            RVP_WingSweepConfig config = RVP_WingSweepConfig.parse(sweep);
            scanWing(result, horizontalThrust,
                    kMin * config.dragKFactor() / mass,
                    kMax * config.dragKFactor() / mass,
                    liftToDrag * config.liftToDragKFactor(), minDegrees, maxDegrees);
        }
        // A slot still at 0 means no trimmable state was found at any angle, and it is reported as
        // null.
        return new RVP_WorkshopFlight(result[0] > 0 ? result[0] : null, result[1] > 0 ? result[1] : null);
    }

    /**
     * Both the manual and the form switchable parts must be present; either one alone disables the
     * swept scan.
     */
    private static boolean hasSweepControls(JsonObject root) {
        JsonElement value = root.get("parts");
        if (value == null || !value.isJsonArray()) return false;
        boolean manual = false;
        boolean form = false;
        for (JsonElement element : value.getAsJsonArray()) {
            if (!element.isJsonObject()) continue;
            if (!RVP_WorkshopData.text(element.getAsJsonObject(), "type").endsWith(":switchable")) continue;
            String id = RVP_WorkshopData.text(element.getAsJsonObject(), "id");
            manual |= "wing_sweep_manual".equals(id);
            form |= "wing_sweep_form".equals(id);
        }
        return manual && form;
    }

    // Scans angles of attack in half-degree steps; result[0] collects the best level speed, result[1] the best climb rate.
    private static void scanWing(double[] result, double thrust, double orthogonalDrag,
                                 double inducedDrag, double liftScale, double minDegrees, double maxDegrees) {
        final int samples = 240;
        // Runs from -89 to 89 degrees in half-degree steps, stopping short of vertical where cosA
        // would reach zero.
        for (int halfDegree = -178; halfDegree <= 178; halfDegree++) {
            double degree = halfDegree * 0.5;
            double radians = Math.toRadians(degree);
            double sinA = Math.sin(radians);
            double cosA = Math.cos(radians);
            double drag = orthogonalDrag + (inducedDrag - orthogonalDrag) * Math.abs(sinA);
            // Inside the allowed range, lift grows linearly with the angle; outside it, lift
            // decays exponentially by the number of degrees past the nearer limit. Example: with
            // liftScale 2 and a maximum of 10, an angle of 5 gives 2 + 1 = 3.
            double lift = degree < minDegrees || degree > maxDegrees
                    ? liftScale * Math.exp(-Math.max(minDegrees - degree, degree - maxDegrees))
                    : liftScale + 2.0 * degree / maxDegrees;
            // Example: with liftScale 1 and a maximum of 10, an angle of -6 gives 1 - 1.2 = -0.2,
            // so that angle is skipped.
            if (lift <= 0) continue;
            double bodyX = thrust * cosA;
            double bodyY = thrust * sinA;
            // This is the upper end of the airspeed sweep, the speed at which drag times speed
            // squared equals the forward thrust component bodyX.
            double wTip = Math.sqrt(bodyX / drag);
            double previousRise = -1.0;
            for (int index = 1; index <= samples; index++) {
                double airspeed = wTip * index / samples;
                double rise = rise(airspeed, drag, bodyX, thrust);
                if (rise > result[1] && canTrim(airspeed, rise, bodyX, bodyY, sinA, cosA, drag, lift)) {
                    result[1] = rise;
                }
                // Bisect the point where the climb rate drops to zero
                if (rise <= 0 && previousRise > 0) {
                    double low = wTip * (index - 1.0) / samples;
                    double high = airspeed;
                    // 28 halvings shrink the bracket by a factor of 2^28, leaving high just on the
                    // non-positive side of the zero crossing.
                    for (int i = 0; i < 28; i++) {
                        double middle = (low + high) * 0.5;
                        if (rise(middle, drag, bodyX, thrust) > 0) low = middle;
                        else high = middle;
                    }
                    if (canTrim(high, 0.0, bodyX, bodyY, sinA, cosA, drag, lift)) {
                        // The level speed uses the same hypot(airspeed - bodyX, bodyY) form that
                        // canTrim uses as its speed.
                        result[0] = Math.max(result[0], Math.hypot(high - bodyX, bodyY));
                    }
                }
                previousRise = rise;
            }
        }
    }

    private static double rise(double airspeed, double drag, double bodyX, double thrust) {
        double v = drag * airspeed * airspeed;
        // At airspeed 0 this is (-thrust² - G²) / 2G, which is negative, so a positive rise later
        // in the sweep gives the bisection a sign change to bracket.
        return (2.0 * airspeed * (bodyX - v) + v * v - thrust * thrust - G * G) / (2.0 * G);
    }

    private static boolean canTrim(double airspeed, double rise, double bodyX, double bodyY,
                                   double sinA, double cosA, double drag, double liftScale) {
        double speed = Math.hypot(airspeed - bodyX, bodyY);
        // Rejects a zero speed, which would divide by zero below, and a rise larger than the
        // speed, which would push pitch past 1.
        if (speed == 0 || rise > speed) return false;
        double drive = drag * airspeed * airspeed;
        double effectiveAirspeed = airspeed - drive;
        if (effectiveAirspeed <= 0) return false;
        double pitch = rise / speed;
        // Clamped at zero so that rounding near |pitch| = 1 cannot produce NaN from the square
        // root.
        double cosPitch = Math.sqrt(Math.max(0.0, 1.0 - pitch * pitch));
        double alongWindX = ((airspeed - bodyX) * (speed + G * pitch) + bodyY * G * cosPitch) / speed;
        double alongWindY = ((airspeed - bodyX) * G * cosPitch - bodyY * (speed + G * pitch)) / speed;
        double alongBody = cosA * alongWindX + sinA * alongWindY;
        if (alongBody <= 0) return false;
        double liftCoefficient = effectiveAirspeed * alongWindY / (alongBody * drive * liftScale);
        // Accepts only a lift coefficient between 0.001 and 1.0 inclusive, so a negative
        // alongWindY is always rejected.
        return liftCoefficient >= 0.001 && liftCoefficient <= 1.0;
    }

    // Simulates each rotor tilt until the velocity settles and keeps the best vertical speed.
    static Double rotaryClimb(JsonObject attributes, JsonObject physics, Double cap) {
        Double mass = RVP_WorkshopData.number(physics, "mass");
        Double rotorForce = RVP_WorkshopData.number(attributes, "main_rotor_force");
        Double friction = RVP_WorkshopData.number(physics, "friction");
        // cap is the rotary max_air_speed; without a positive cap, mass and rotor force, and a
        // non-negative friction, no climb is estimated.
        if (mass == null || mass <= 0 || rotorForce == null || rotorForce <= 0
                || friction == null || friction < 0 || cap == null || cap <= 0) return null;
        double lift = PhysicsHelper.accelerationPerTick(rotorForce, mass);
        double retention = 1.0 - PhysicsHelper.accelerationPerTick(friction, mass);
        // A retention at or below zero would zero or reverse the velocity on every step, so no
        // estimate is given.
        if (retention <= 0) return null;
        // Uses the same value as G and is subtracted each tick along the tilted axis.
        final double axialDrag = 0.024500001221895218;
        final double sideDrag = 0.005;
        double best = 0;
        // Tilts run from 0 to 89.5 degrees in half-degree steps.
        for (int halfDegree = 0; halfDegree < 180; halfDegree++) {
            double pitch = Math.toRadians(halfDegree * 0.5);
            double cosP = Math.cos(pitch);
            double sinP = Math.sin(pitch);
            double long0 = 0;
            double side0 = 0;
            for (int tick = 0; tick < 5000; tick++) {
                // Moving forward, the lift multiplier is at most 1 and shrinks once long0 passes
                // 0.4, so 0.8 gives 0.5. At rest or moving backward it runs from 1 up to 2, so
                // -0.075 gives 1.5.
                double ratio = long0 > 0 ? Math.min(1.0, 0.4 / long0)
                        : Math.min(2.0, Math.max(1.0, -long0 / 0.05));
                double nextLong = long0 + lift * ratio + side0 * sideDrag;
                double speed = Math.hypot(nextLong, side0);
                // Speed is both damped by retention and clamped, so the combined speed after this
                // step never exceeds cap.
                double limited = speed > 0 ? Math.min(retention, cap / speed) : retention;
                nextLong = nextLong * limited - axialDrag * cosP;
                double nextSide = side0 * limited + axialDrag * sinP;
                double delta = Math.abs(nextLong - long0) + Math.abs(nextSide - side0);
                long0 = nextLong;
                side0 = nextSide;
                // Only settled tilts count; a tilt still changing after 5000 ticks adds nothing.
                if (delta < 1e-9) {
                    // Projects the settled longitudinal and side velocities onto the vertical for
                    // this tilt.
                    best = Math.max(best, long0 * cosP - side0 * sinP);
                    break;
                }
            }
        }
        // Returns 0.0 rather than null when no tilt settles or every vertical speed is negative,
        // unlike the fixed-wing path, which turns non-positive results into null.
        return best;
    }
}
