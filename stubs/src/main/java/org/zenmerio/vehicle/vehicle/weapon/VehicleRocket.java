// Stand-in for the vehicle mod's VehicleRocket (ywzj_vehicle): a rocket launcher weapon.
package org.zenmerio.vehicle.vehicle.weapon;

import org.zenmerio.vehicle.custom.weapon.data.VehicleRocketWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public class VehicleRocket extends AbstractVehicleWeapon<VehicleRocketWeaponData> {
    public VehicleRocket(AbstractVehicle vehicle, WeaponUnit weaponUnit, int index, VehicleRocketWeaponData data, String serializeId) {
        super(vehicle, weaponUnit, index, data, serializeId);
    }
}
