// Stand-in for the vehicle mod's VehicleGrenadeWeaponData (ywzj_vehicle): grenade launcher description.
package org.zenmerio.vehicle.custom.weapon.data;

public class VehicleGrenadeWeaponData extends BaseVehicleWeaponData {
    public String grenade;

    public String getGrenade() { return grenade; }
}
