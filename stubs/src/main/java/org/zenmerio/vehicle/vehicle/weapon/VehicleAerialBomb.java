// Stand-in for the vehicle mod's VehicleAerialBomb (ywzj_vehicle): a bomb release weapon.
package org.zenmerio.vehicle.vehicle.weapon;

import org.zenmerio.vehicle.custom.weapon.data.VehicleAerialBombWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public class VehicleAerialBomb extends AbstractVehicleWeapon<VehicleAerialBombWeaponData> {
    public VehicleAerialBomb(AbstractVehicle vehicle, WeaponUnit weaponUnit, int index, VehicleAerialBombWeaponData data, String serializeId) {
        super(vehicle, weaponUnit, index, data, serializeId);
    }
}
