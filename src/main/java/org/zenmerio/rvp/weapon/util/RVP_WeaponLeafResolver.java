/*
 * Resolves the weapon a unit really uses. It takes the unit's current weapon and, while that
 * weapon is a VehicleMultiWeapons, steps down into its selected sub-weapon. resolveLeafIndex
 * reports the resulting leaf's index and falls back to 0.
 */
package org.zenmerio.rvp.weapon.util;

import java.util.List;
import java.util.Optional;

import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

/**
 * 若当前武器为 {@link VehicleMultiWeapons}，需下钻到 {@link VehicleMultiWeapons#getSelectedIndex()}
 * 指向的叶子武器。
 */
public final class RVP_WeaponLeafResolver {

    private RVP_WeaponLeafResolver() {
    }

    /**
     * 取 {@link WeaponUnit#getCurrentWeapon()}；为 {@link VehicleMultiWeapons} 时逐层取所选子武器，
     * 否则即当前武器本身。
     */
    public static Optional<AbstractVehicleWeapon<?>> resolveLeaf(WeaponUnit unit) {
        if (unit == null) {
            return Optional.empty();
        }
        Optional<AbstractVehicleWeapon<?>> cur = unit.getCurrentWeapon();
        if (cur.isEmpty()) {
            return Optional.empty();
        }
        AbstractVehicleWeapon<?> w = cur.get();
        return Optional.of(unwrap(w));
    }

    public static int resolveLeafIndex(WeaponUnit unit) {
        Optional<AbstractVehicleWeapon<?>> leaf = resolveLeaf(unit);
        if (leaf.isPresent()) {
            return leaf.get().getIndex();
        }
        // Reached only when the unit is null or has no current weapon; in those cases it uses the
        // current weapon's index if one appears, otherwise 0.
        return unit != null ? unit.getCurrentWeapon().map(AbstractVehicleWeapon::getIndex).orElse(0) : 0;
    }

    private static AbstractVehicleWeapon<?> unwrap(AbstractVehicleWeapon<?> w) {
        // Looping handles nested multi-weapons, stopping at the first weapon that is not a
        // container.
        while (w instanceof VehicleMultiWeapons multi) {
            List<AbstractVehicleWeapon<?>> subs = multi.getSubWeapons();
            // An empty list or an out-of-range selection returns the container itself rather than
            // failing. Example: selected index 3 with two sub-weapons yields the multi-weapon.
            if (subs.isEmpty()) {
                break;
            }
            int si = multi.getSelectedIndex();
            if (si >= 0 && si < subs.size()) {
                w = subs.get(si);
            } else {
                break;
            }
        }
        return w;
    }
}
