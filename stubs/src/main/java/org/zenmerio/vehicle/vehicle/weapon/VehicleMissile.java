// Stand-in for the vehicle mod's VehicleMissile (ywzj_vehicle): a missile launcher weapon.
package org.zenmerio.vehicle.vehicle.weapon;

import org.zenmerio.vehicle.custom.weapon.data.VehicleMissileWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public class VehicleMissile extends AbstractVehicleWeapon<VehicleMissileWeaponData> {
    public VehicleMissile(AbstractVehicle vehicle, WeaponUnit weaponUnit, int index, VehicleMissileWeaponData data, String serializeId) {
        super(vehicle, weaponUnit, index, data, serializeId);
    }
}
