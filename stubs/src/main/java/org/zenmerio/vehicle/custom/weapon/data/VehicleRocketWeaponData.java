// Stand-in for the vehicle mod's VehicleRocketWeaponData (ywzj_vehicle): rocket weapon description.
package org.zenmerio.vehicle.custom.weapon.data;

public class VehicleRocketWeaponData extends BaseVehicleWeaponData {
    public float motorBurnTime;
    public Explosion explosion = new Explosion();

    public float getMotorBurnTime() { return motorBurnTime; }
    public Explosion getExplosion() { return explosion; }
}
