// Stand-in for the vehicle mod's FixedWingVehicleDataPojo (ywzj_vehicle): fixed-wing vehicle JSON, filled by Gson.
package org.zenmerio.vehicle.custom.vehicle;

public class FixedWingVehicleDataPojo {
    public FixedWingAttributes attributes = new FixedWingAttributes();

    public static class FixedWingAttributes {
        /** Thrust multiplier; 1 means unboosted. */
        public float thrustK = 1.0F;
        /** Angle-of-attack limits in degrees. */
        public float angleOfAttackMin;
        public float angleOfAttackMax;
    }
}
