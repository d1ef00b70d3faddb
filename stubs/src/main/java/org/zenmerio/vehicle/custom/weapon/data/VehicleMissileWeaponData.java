// Stand-in for the vehicle mod's VehicleMissileWeaponData (ywzj_vehicle): missile weapon description.
package org.zenmerio.vehicle.custom.weapon.data;

public class VehicleMissileWeaponData extends BaseVehicleWeaponData {
    public Guidance guidance;
    public HomingMode homingMode;
    public float maxG;
    public float motorBurnTime;
    public float seekerFov;

    public Guidance getGuidance() { return guidance; }
    public HomingMode getHomingMode() { return homingMode; }
    public float getMaxG() { return maxG; }
    public float getMotorBurnTime() { return motorBurnTime; }
    public float getSeekerFov() { return seekerFov; }

    public enum Guidance { HOMING }

    public enum HomingMode { INFRARED, ELECTRO_OPTICAL, SEMI_ACTIVE_RADAR, ACTIVE_RADAR }
}
