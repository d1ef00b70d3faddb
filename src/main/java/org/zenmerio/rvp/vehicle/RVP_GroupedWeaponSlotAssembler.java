/*
 * Replaces the plain multi-weapon at each grouped slot of a weapon unit with an
 * RVP_VehicleMultiWeapons built from the same sub-weapons. It also links every weapon unit whose
 * parent is this unit in as an RVP_LinkedSecondaryWeapon. shouldHandle decides from the extended
 * vehicle config whether a unit needs this, and assemble does the work. rawSlotKey reads
 * ammo_exclusions straight from the slot's raw JSON entry. Both passes in assemble skip what is
 * already done, so it may run more than once on the same unit.
 */
package org.zenmerio.rvp.vehicle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

/**
 * Assembles a weapon unit that carries grouped slots, in place of WeaponUnit.combineAndInit
 * (WeaponUnitGroupedSlotMixin). A grouped slot is an rvp_modding_slots entry of the vehicle JSON
 * with "groups"; its multi-weapon holds one nested multi-weapon per group, and the entry may add
 * "ammo_exclusions" ([{"first": [ids], "second": [ids]}]) between the two groups' variants.
 */
public final class RVP_GroupedWeaponSlotAssembler {
    private RVP_GroupedWeaponSlotAssembler() {
    }

    /** True when the unit's vehicle config makes any of its slots a grouped slot. */
    public static boolean shouldHandle(WeaponUnit unit) {
        AbstractVehicle vehicle = unit.getVehicle();
        // Only slots whose partId matches this unit count, and isGroupedSlotCarrier then decides
        // per weapon index; the first hit returns true.
        for (RVP_VehicleExtendedConfigManager.ModdingSlot slot : RVP_VehicleExtendedConfigManager.INSTANCE.get(vehicle).moddingSlots()) {
            if (slot.partId().equals(unit.getId())
                    && RVP_VehicleExtendedConfigManager.INSTANCE.isGroupedSlotCarrier(vehicle, unit.getId(), slot.weaponIndex())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each grouped slot's multi-weapon becomes an RVP_VehicleMultiWeapons over the same groups,
     * keeping its index, serialize id and selection. Each weapon unit mounted on this one (its
     * parent) is joined to the secondary weapons, firing whatever the mount has selected.
     */
    public static void assemble(WeaponUnit unit, Map<String, PartUnit<?>> partUnitsView, AbstractVehicle vehicle) {
        for (RVP_VehicleExtendedConfigManager.ModdingSlot slot : RVP_VehicleExtendedConfigManager.INSTANCE.get(vehicle).moddingSlots()) {
            int index = slot.weaponIndex();
            // A slot is skipped when it belongs to another part, has no groups, holds no
            // multi-weapon at its index, or points outside unit.weapons (valid 0 to size-1, so
            // index 3 on a unit with 3 weapons is skipped).
            if (!slot.partId().equals(unit.getId()) || slot.groups().isEmpty()
                    || index < 0 || index >= unit.weapons.size()
                    || !(unit.weapons.get(index) instanceof VehicleMultiWeapons multi)
                    // Already grouped by an earlier assembly.
                    || multi instanceof RVP_VehicleMultiWeapons) {
                continue;
            }
            List<RVP_GroupedAmmoCompatibility.Exclusion> exclusions =
                    RVP_GroupedAmmoCompatibility.parse(rawSlotKey(vehicle, unit.getId(), index, "ammo_exclusions"));
            RVP_VehicleMultiWeapons grouped = new RVP_VehicleMultiWeapons(vehicle, unit, index,
                    multi.getSubWeapons(), multi.getSerializeId(), exclusions);
            // The selection is carried over before the swap. The new object then takes the old
            // one's place at the same index, so the other weapon indices of the unit do not shift.
            grouped.setSelectedIndex(multi.getSelectedIndex());
            unit.weapons.set(index, grouped);
        }
        // A second assembly of the same unit links no mount twice.
        for (PartUnit<?> part : partUnitsView.values()) {
            // Only direct children count; a unit whose parent is another mount is linked by that
            // mount, not here. The link's index is the current secondaryWeapons size, so with two
            // secondary weapons present it gets 2.
            if (part instanceof WeaponUnit mount && mount != unit && mount.getParentWeaponUnit() == unit
                    && unit.secondaryWeapons.stream().noneMatch(w -> w instanceof RVP_LinkedSecondaryWeapon && w.getWeaponUnit() == mount)) {
                unit.secondaryWeapons.add(new RVP_LinkedSecondaryWeapon(vehicle, mount, unit.secondaryWeapons.size()));
            }
        }
    }

    /** A key of the vehicle JSON's rvp_modding_slots entry for the slot; null when absent. */
    private static @Nullable JsonElement rawSlotKey(AbstractVehicle vehicle, String partId, int weaponIndex, String key) {
        // A null vehicle, or a vehicle id with no raw JSON, yields null.
        JsonElement json = vehicle == null ? null : RVP_VehicleExtendedConfigManager.INSTANCE.getRawVehicleJson().get(vehicle.getVehicleId());
        if (json == null || !json.isJsonObject() || !(json.getAsJsonObject().get("rvp_modding_slots") instanceof JsonArray slots)) {
            return null;
        }
        for (JsonElement element : slots) {
            if (element.isJsonObject()) {
                JsonObject entry = element.getAsJsonObject();
                if (entry.has("part_id") && partId.equals(entry.get("part_id").getAsString())
                        && (entry.has("weapon_index") ? entry.get("weapon_index").getAsInt() : 0) == weaponIndex) {
                    return entry.get(key);
                }
            }
        }
        return null;
    }
}
