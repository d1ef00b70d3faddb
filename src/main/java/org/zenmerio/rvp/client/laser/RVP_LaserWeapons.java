/*
 * Finds the laser behind a vehicle weapon for the laser state and the beam resolver. unwrap
 * delegates to RVP_WeaponResolveHelper to reach the weapon a multi-weapon slot would fire. asLaser
 * accepts that weapon only when it is an RVP_WeaponBase whose data kind is LASER.
 */
package org.zenmerio.rvp.client.laser;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/** Laser weapons as the client sees them: a laser may sit inside a multi-weapon slot. */
public final class RVP_LaserWeapons {
    private RVP_LaserWeapons() {
    }

    /** The weapon that fires: the selected leaf of a multi-weapon slot, or the weapon itself. */
    @Nullable
    public static AbstractVehicleWeapon<?> unwrap(@Nullable AbstractVehicleWeapon<?> weapon) {
        return RVP_WeaponResolveHelper.unwrap(weapon);
    }

    /** The RVP laser behind the weapon, else null. */
    @Nullable
    public static RVP_WeaponBase asLaser(@Nullable AbstractVehicleWeapon<?> weapon) {
        // A null from unwrap fails the instanceof test, so it also gives null.
        return unwrap(weapon) instanceof RVP_WeaponBase rvp
                && rvp.getData().getWeaponKind() == RVP_EnumWeaponKind.LASER ? rvp : null;
    }
}
