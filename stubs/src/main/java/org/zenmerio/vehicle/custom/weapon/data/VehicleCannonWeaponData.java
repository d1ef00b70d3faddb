// Stand-in for the vehicle mod's VehicleCannonWeaponData (ywzj_vehicle): cannon weapon description.
package org.zenmerio.vehicle.custom.weapon.data;

public class VehicleCannonWeaponData extends BaseVehicleWeaponData {
    public Float caliber;

    public Float getCaliber() { return caliber; }
}
