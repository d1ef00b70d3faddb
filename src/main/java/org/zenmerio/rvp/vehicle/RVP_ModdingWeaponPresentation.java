/*
 * Returns a multi-weapon's selected sub-weapon in its place when the config blocks runtime cycling
 * for its slot, and the weapon itself in every other case. collapse finds the slot index by
 * identity through indexOf. It tries the given unit first, then the mount's root parent, then the
 * mount, and asks the config only after that.
 */
package org.zenmerio.rvp.vehicle;

import java.util.List;

import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

public final class RVP_ModdingWeaponPresentation {
    private RVP_ModdingWeaponPresentation() {
    }

    public static AbstractVehicleWeapon<?> collapse(WeaponUnit context, AbstractVehicleWeapon<?> weapon) {
        if (!(weapon instanceof VehicleMultiWeapons multi)) {
            return weapon;
        }

        // Any nested multi-weapon among the children stops the collapse, so only one level is ever
        // replaced.
        for (AbstractVehicleWeapon<?> child : multi.getSubWeapons()) {
            if (child instanceof VehicleMultiWeapons) {
                return weapon;
            }
        }

        WeaponUnit host = context;
        int index = indexOf(host, multi);
        WeaponUnit mount = multi.getWeaponUnit();
        // The fallbacks run only when the given unit lacks the weapon and a mount exists; a null
        // context with no mount ends at index -1.
        if (index < 0 && mount != null) {
            host = mount.getRootParentWeaponUnit();
            index = indexOf(host, multi);
            if (index < 0) {
                host = mount;
                index = indexOf(host, multi);
            }
        }
        if (host == null || index < 0) {
            return weapon;
        }

        RVP_VehicleExtendedConfigManager config = RVP_VehicleExtendedConfigManager.INSTANCE;
        if (config.isGroupedSlotCarrier(host.getVehicle(), host.getId(), index)
            || !config.shouldBlockRuntimeMultiCycle(host, index)) {
            return weapon;
        }

        AbstractVehicleWeapon<?> selected = multi.getSelectedWeapon();
        // A null selection yields the multi-weapon itself, never null.
        return selected == null ? weapon : selected;
    }

    private static int indexOf(WeaponUnit unit, AbstractVehicleWeapon<?> target) {
        if (unit == null) {
            return -1;
        }

        // The index is the position in the first of weapons, secondaryWeapons and
        // independentWeapons that holds the target, so different lists share index numbers.
        int index = indexOf(unit.weapons, target);
        if (index < 0) {
            index = indexOf(unit.secondaryWeapons, target);
        }
        if (index < 0) {
            index = indexOf(unit.independentWeapons, target);
        }

        return index;
    }

    private static int indexOf(List<AbstractVehicleWeapon<?>> weapons, AbstractVehicleWeapon<?> target) {
        for (int i = 0; i < weapons.size(); i++) {
            // Matches by identity, not equals.
            if (weapons.get(i) == target) {
                return i;
            }
        }
        return -1;
    }
}
