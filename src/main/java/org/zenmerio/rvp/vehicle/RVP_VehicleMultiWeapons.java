/*
 * Keeps ammo compatible between two nested weapon groups. When exclusions are given and both of
 * its two sub-weapons are VehicleMultiWeapons, picking a variant in one group moves the other
 * group to a variant that RVP_GroupedAmmoCompatibility allows alongside it. selectCompatibleAmmo
 * applies a choice made at runtime, and repairSavedAmmoSelection corrects a loaded selection that
 * breaks the exclusions. Selection steps through cycleSubWeapon, whose override empties every leaf
 * weapon and starts its reload.
 */
package org.zenmerio.rvp.vehicle;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.rvp.event.RVP_TurretTraverseHandler;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

public class RVP_VehicleMultiWeapons extends VehicleMultiWeapons {
    /**
     * Stored as an immutable copy; an empty list turns off all compatibility handling.
     */
    private final List<RVP_GroupedAmmoCompatibility.Exclusion> ammoExclusions;

    public RVP_VehicleMultiWeapons(AbstractVehicle vehicle, WeaponUnit weaponUnit, int index,
                                   List<AbstractVehicleWeapon<?>> subWeapons, String serializeId) {
        this(vehicle, weaponUnit, index, subWeapons, serializeId, List.of());
    }

    public RVP_VehicleMultiWeapons(AbstractVehicle vehicle, WeaponUnit weaponUnit, int index,
                                   List<AbstractVehicleWeapon<?>> subWeapons, String serializeId,
                                   List<RVP_GroupedAmmoCompatibility.Exclusion> ammoExclusions) {
        super(vehicle, weaponUnit, index, subWeapons, serializeId);
        this.ammoExclusions = List.copyOf(ammoExclusions);
    }

    public boolean hasAmmoExclusions() {
        // Requires exactly two sub-weapons that are both groups, because the other group is
        // reached as 1 - groupIndex.
        return !ammoExclusions.isEmpty()
                && getSubWeapons().size() == 2
                && getSubWeapons().get(0) instanceof VehicleMultiWeapons
                && getSubWeapons().get(1) instanceof VehicleMultiWeapons;
    }

    public void selectCompatibleAmmo(int groupIndex, int variantIndex) {
        if (!hasAmmoExclusions() || groupIndex < 0 || groupIndex >= getSubWeapons().size()) return;
        var group = (VehicleMultiWeapons) getSubWeapons().get(groupIndex);
        if (variantIndex < 0 || variantIndex >= group.getSubWeapons().size()) return;
        // With two groups, index 0 maps to 1 and index 1 maps to 0.
        var secondGroup = (VehicleMultiWeapons) getSubWeapons().get(1 - groupIndex);
        var compatible = findCompatible(group, variantIndex, secondGroup);
        // When no variant of the other group fits, nothing changes.
        if (compatible < 0) return;
        // The outer group is switched last, so the chosen group ends up selected.
        selectVariant(group, variantIndex);
        selectVariant(secondGroup, compatible);
        selectVariant(this, groupIndex);
    }

    void repairSavedAmmoSelection() {
        if (!hasAmmoExclusions()) return;
        var group = (VehicleMultiWeapons) getSelectedWeapon();
        // First keeps the saved variant and moves only the other group. If no partner fits, it
        // scans the variants in order and takes the first one that has a partner. If none has one,
        // the selection is left as it was.
        var secondGroup = (VehicleMultiWeapons) getSubWeapons().get(1 - getSelectedIndex());
        var selected = group.getSelectedIndex();
        var compatible = findCompatible(group, selected, secondGroup);
        if (compatible >= 0) {
            secondGroup.setSelectedIndex(compatible);
            return;
        }
        for (var i = 0; i < group.getSubWeapons().size(); i++) {
            compatible = findCompatible(group, i, secondGroup);
            if (compatible >= 0) {
                group.setSelectedIndex(i);
                secondGroup.setSelectedIndex(compatible);
                return;
            }
        }
    }

    private int findCompatible(VehicleMultiWeapons group, int variantIndex, VehicleMultiWeapons secondGroup) {
        ResourceLocation requested = group.getSubWeapons().get(variantIndex).getData().getWeaponId();
        var available = secondGroup.getSubWeapons().stream().map(weapon -> weapon.getData().getWeaponId()).toList();
        // The other group's current index is passed too, for compatibleIndex to take into account.
        return RVP_GroupedAmmoCompatibility.compatibleIndex(
                ammoExclusions, requested, available, secondGroup.getSelectedIndex());
    }

    public static void selectVariant(VehicleMultiWeapons weapons, int index) {
        // Cycles forward at most size times, so an index out of range stops after one full cycle
        // without a match; each step goes through cycleSubWeapon and its reload handling.
        for (var attempts = weapons.getSubWeapons().size(); weapons.getSelectedIndex() != index && attempts-- > 0;) {
            weapons.cycleSubWeapon(true);
        }
    }

    @Override
    public void tick() {
        // Traverse constraints are applied before the base tick runs.
        RVP_TurretTraverseHandler.constrain(getWeaponUnit());
        super.tick();
    }

    @Override
    public void cycleSubWeapon(boolean forward) {
        // After any switch, every leaf weapon in every group loses its remaining ammo and starts a
        // reload.
        super.cycleSubWeapon(forward);
        for (var weapon : getSubWeapons()) {
            resetLeaves(weapon);
        }
    }

    private static void resetLeaves(AbstractVehicleWeapon<?> weapon) {
        if (weapon instanceof VehicleMultiWeapons multiWeapons) {
            for (var subWeapon : multiWeapons.getSubWeapons()) {
                resetLeaves(subWeapon);
            }
        } else {
            // A leaf weapon is emptied and its reload starts at once.
            weapon.setRemainAmmo(0);
            weapon.startReload();
        }
    }
}
