// Stand-in for the vehicle mod's RotaryWingVehicleDataPojo (ywzj_vehicle): rotary-wing vehicle JSON, filled by Gson.
package org.zenmerio.vehicle.custom.vehicle;

public class RotaryWingVehicleDataPojo {
    public RotaryWingAttributes attributes = new RotaryWingAttributes();

    public static class RotaryWingAttributes {
        /** Service ceiling in blocks (the world's build height here). */
        public float ceiling = 320.0F;
    }
}
