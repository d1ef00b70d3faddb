// Stand-in for the vehicle mod's PhysicsHelper (ywzj_vehicle): force-to-acceleration conversions in blocks per tick squared.
package org.zenmerio.vehicle.util;

public class PhysicsHelper {
    /** SI acceleration (m/s²) to blocks per tick² at 20 ticks a second. */
    private static final double PER_TICK_SQUARED = 1.0D / 400.0D;

    /** Acceleration per tick² that a force gives a mass (as PhysicsEngine.G is per tick²). */
    public static double accelerationPerTick(double force, double mass) {
        return force / mass * PER_TICK_SQUARED;
    }

    /** Deceleration per tick² of quadratic drag k·v² at the given speed (m/s). */
    public static double dragAccelerationPerTick(double dragK, double mass, double speed) {
        return dragK * speed * speed / mass * PER_TICK_SQUARED;
    }
}
