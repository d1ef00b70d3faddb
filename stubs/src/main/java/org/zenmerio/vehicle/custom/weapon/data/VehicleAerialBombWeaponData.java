// Stand-in for the vehicle mod's VehicleAerialBombWeaponData (ywzj_vehicle): aerial bomb description.
package org.zenmerio.vehicle.custom.weapon.data;

public class VehicleAerialBombWeaponData extends BaseVehicleWeaponData {
    public Explosion explosion = new Explosion();

    public Explosion getExplosion() { return explosion; }
}
