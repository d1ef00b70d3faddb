// Stand-in for the vehicle mod's VehicleWeaponAgent (ywzj_vehicle): a weapon slot standing in for another weapon.
package org.zenmerio.vehicle.vehicle.weapon;

import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public class VehicleWeaponAgent extends AbstractVehicleWeapon<BaseVehicleWeaponData> {
    public VehicleWeaponAgent(AbstractVehicle vehicle, WeaponUnit weaponUnit, int index) {
        super(vehicle, weaponUnit, index, null, null);
    }
}
