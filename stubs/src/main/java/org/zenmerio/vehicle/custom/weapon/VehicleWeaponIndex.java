// Stand-in for the vehicle mod's VehicleWeaponIndex (ywzj_vehicle): a weapon id with its parsed data.
package org.zenmerio.vehicle.custom.weapon;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/** W is the weapon class the data builds, D the data class. */
public record VehicleWeaponIndex<W extends AbstractVehicleWeapon<D>, D extends BaseVehicleWeaponData>(ResourceLocation weaponId, D data) {
}
