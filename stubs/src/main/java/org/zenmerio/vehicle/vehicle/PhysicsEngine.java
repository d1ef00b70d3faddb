// Stand-in for the vehicle mod's PhysicsEngine (ywzj_vehicle): the constants and body info the mod reads.
package org.zenmerio.vehicle.vehicle;

public class PhysicsEngine {
    /** Gravity in blocks per tick squared (9.81 m/s² at 20 ticks a second). */
    public static final double G = 9.81D / 400.0D;

    public PhysicsInfo physicsInfo = new PhysicsInfo();

    /** Body constants a vehicle's physics runs on. */
    public static class PhysicsInfo {
        public float mass;
        public float friction;
    }
}
