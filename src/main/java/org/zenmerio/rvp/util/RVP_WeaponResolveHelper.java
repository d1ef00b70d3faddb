/*
 * Resolves the weapon a unit would actually fire. currentPrimary takes the unit's current weapon,
 * unwrap descends through nested multi-weapon slots by their selected index, and currentPrimaryRvp
 * narrows the result to the RVP base class.
 */
package org.zenmerio.rvp.util;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

/**
 * Finds the weapon that actually fires: a multi-weapon slot stands for its selected sub-weapon,
 * level by level.
 */
public final class RVP_WeaponResolveHelper {
    private RVP_WeaponResolveHelper() {
    }

    /** The selected leaf of nested multi-weapons; an empty one or a bad selection stops there. Null stays null. */
    @Nullable
    public static AbstractVehicleWeapon<?> unwrap(@Nullable AbstractVehicleWeapon<?> weapon) {
        // Each pass goes one nesting level deeper and stops as soon as the weapon is not a
        // multi-weapon.
        while (weapon instanceof VehicleMultiWeapons multi) {
            List<AbstractVehicleWeapon<?>> subs = multi.getSubWeapons();
            int selected = multi.getSelectedIndex();
            // An out-of-range or null selection returns the multi-weapon itself, not null. For
            // example, index 2 of a two-entry list stops at that slot.
            if (selected < 0 || selected >= subs.size() || subs.get(selected) == null) {
                break;
            }
            weapon = subs.get(selected);
        }
        return weapon;
    }

    /** The unit's current primary weapon, unwrapped; null for a null unit or no weapon. */
    @Nullable
    public static AbstractVehicleWeapon<?> currentPrimary(@Nullable WeaponUnit unit) {
        return unit == null ? null : unwrap(unit.getCurrentWeapon().orElse(null));
    }

    /** currentPrimary when it is an RVP weapon, else null. */
    @Nullable
    public static RVP_WeaponBase currentPrimaryRvp(@Nullable WeaponUnit unit) {
        // A selection that stopped on a multi-weapon is not an RVP weapon, so the result is null.
        return currentPrimary(unit) instanceof RVP_WeaponBase weapon ? weapon : null;
    }
}
