/*
 * Models one selectable weapon station in the workshop panel and builds the full station list for
 * a vehicle. collect draws on four sources in order: modding-group entries, custom mounts with a
 * configured weapon, interactive units with several weapons, then every remaining installed
 * weapon. Sets of unit ids and installed-weapon keys let later passes skip what earlier ones
 * covered, and the result is sorted by unit index. Each station reads its choices through size,
 * weapon and equipped, which use the fixed weapon, the unit's weapon list or a multi-weapon group
 * depending on which fields are set, and equip sends the choice on the matching channel.
 */
package org.zenmerio.rvp.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

import org.zenmerio.rvp.config.RVP_CustomMountConfig;
import org.zenmerio.rvp.config.RVP_CustomMountConfigCache;
import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.rvp.network.C2SSelectModdingSubWeapon;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.vehicle.BoneApsConfig;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.custom.weapon.data.VehicleGrenadeWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.network.Channel;
import org.zenmerio.vehicle.network.message.ClientVehicleSelectPartWeapon;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

/** One weapon station shown in the RVP workshop panel. */
record RVP_WorkshopStation(
        WeaponUnit unit,
        VehicleMultiWeapons group,
        int slot,
        int groupIndex,
        String title,
        AbstractVehicleWeapon<?> fixedWeapon) {

    /** Identifies a weapon already listed by some station. */
    private record InstalledWeapon(WeaponUnit unit, ResourceLocation id) {
        /**
         * Keys on the hosting unit plus the weapon id from its data, so record equality treats two
         * weapons with the same id on one unit as one entry.
         */
        InstalledWeapon(AbstractVehicleWeapon<?> weapon) {
            this(weapon.getWeaponUnit(), weapon.getData().getWeaponId());
        }
    }

    /**
     * Builds stations from modding groups, custom mounts, interactive multi-weapon units and
     * any remaining installed weapons, skipping APS launchers.
     */
    static List<RVP_WorkshopStation> collect(AbstractVehicle vehicle) {
        var stations = new ArrayList<RVP_WorkshopStation>();
        RVP_VehicleExtendedConfigManager configs = RVP_VehicleExtendedConfigManager.INSTANCE;
        Map<String, BoneApsConfig> apsDevices =
                RVP_VehicleHitboxFactorManager.INSTANCE.resolveApsDevices(vehicle);
        // Launcher part ids come from the resolved APS devices; a null map excludes no unit by id,
        // though isAps can still reject grenade weapons in the last pass.
        Set<String> apsUnitIds = apsDevices == null
                ? Set.of()
                : apsDevices.values().stream().map(BoneApsConfig::launcherPart)
                        .collect(Collectors.toSet());

        // Units covered by modding groups are not listed again as whole-unit stations below.
        Set<String> gameplayMountUnitIds = new HashSet<>();

        // Order group entries by weapon index, then group index
        var groups = configs.getModdingGroupEntries(vehicle);
        groups.sort(Comparator.comparingInt(RVP_VehicleExtendedConfigManager.ModdingGroupEntry::weaponIndex)
                .thenComparingInt(RVP_VehicleExtendedConfigManager.ModdingGroupEntry::groupIndex));
        // Entries are counted per part before the main loop so each title knows whether its unit
        // has more than one group, in which case an ordinal is added.
        var countByUnit = new HashMap<String, Integer>();
        for (var group : groups) {
            countByUnit.merge(group.partId(), 1, Integer::sum);
        }
        // ordinal.merge returns the running count, so a unit's added stations are numbered 1, 2, 3
        // in the sorted order; the merge runs only when a station is actually added.
        var ordinal = new HashMap<String, Integer>();
        for (var group : groups) {
            if (apsUnitIds.contains(group.partId())) {
                continue;
            }
            // Entries are dropped when the part is missing or not a WeaponUnit, or when
            // weaponIndex falls outside unit.weapons; for example, weaponIndex 2 on a unit with
            // two weapons is skipped.
            if (!(vehicle.getPartUnit(group.partId()).orElse(null) instanceof WeaponUnit unit)
                    || group.weaponIndex() < 0
                    || group.weaponIndex() >= unit.weapons.size()) {
                continue;
            }
            VehicleMultiWeapons station;
            if (group.groupIndex() >= 0) {
                // The slot holds a multi-weapon whose child at groupIndex is itself a multi-weapon.
                if (!(unit.weapons.get(group.weaponIndex()) instanceof VehicleMultiWeapons outer)
                        || group.groupIndex() >= outer.getSubWeapons().size()
                        || !(outer.getSubWeapons().get(group.groupIndex())
                                instanceof VehicleMultiWeapons child)) {
                    continue;
                }
                station = child;
            } else {
                // Otherwise the configured target multi of the slot is the station.
                station = configs.resolveModdingTargetMulti(unit, group.weaponIndex());
            }
            // A null or empty target would give a station with nothing to choose, so none is
            // listed.
            if (station == null || station.getSubWeapons().isEmpty()) {
                continue;
            }
            stations.add(new RVP_WorkshopStation(unit, station, group.weaponIndex(),
                    group.groupIndex(), groupTitle(group.groupId(), unit,
                    countByUnit.get(group.partId()),
                    ordinal.merge(group.partId(), 1, Integer::sum)), null));
            // Recording the unit here keeps the whole-unit pass below from adding a
            // variable-turret station for it.
            gameplayMountUnitIds.add(unit.getId());
        }

        // Custom mounts with a configured weapon always get a station.
        Set<String> proxyStationIds = new HashSet<>();
        for (var mount : RVP_CustomMountConfigCache.get(vehicle.getVehicleId())) {
            if (mount.weaponId() != null) {
                proxyStationIds.add(mount.partUnitId());
            }
        }

        // Whole-unit stations for custom mounts and interactive units with several weapons.
        for (PartUnit<?> unit : vehicle.getPartUnits()) {
            // Units with no weapons, or used as APS launchers, never get a whole-unit station.
            if (!(unit instanceof WeaponUnit weaponUnit)
                    || weaponUnit.weapons.isEmpty()
                    || apsUnitIds.contains(weaponUnit.getId())) {
                continue;
            }
            // A variable turret must be interactive, hold two or more weapons and not be covered
            // by a modding group; a custom mount gets its whole-unit station (group null, slot -1)
            // even when groups already cover the unit.
            boolean variableTurret = weaponUnit.isInteractive()
                    && weaponUnit.weapons.size() > 1
                    && !gameplayMountUnitIds.contains(weaponUnit.getId());
            if (proxyStationIds.contains(weaponUnit.getId()) || variableTurret) {
                stations.add(new RVP_WorkshopStation(weaponUnit, null, -1, -1,
                        unitTitle(weaponUnit), null));
            }
        }
        // Every installed weapon not yet shown by a station gets a fixed single-weapon station.
        Set<InstalledWeapon> represented = new HashSet<>();
        // Collects the unwrapped weapon of every slot of the stations built so far, so the final
        // pass adds only weapons not reachable through them.
        for (RVP_WorkshopStation station : stations) {
            for (int i = 0; i < station.size(); i++) {
                // Keys are built from the unwrapped weapon so they compare like for like with the
                // unwrapped weapons checked in the last pass.
                AbstractVehicleWeapon<?> weapon =
                        RVP_WeaponResolveHelper.unwrap(station.weapon(i));
                if (weapon != null) {
                    represented.add(new InstalledWeapon(weapon));
                }
            }
        }
        for (PartUnit<?> unit : vehicle.getPartUnits()) {
            if (!(unit instanceof WeaponUnit host)) {
                continue;
            }
            // Every WeaponUnit's indexed weapons are scanned, but the fixed station is attached to
            // weapon.getWeaponUnit(), which need not be host.
            for (AbstractVehicleWeapon<?> raw : host.getIndexedWeapons()) {
                AbstractVehicleWeapon<?> weapon = RVP_WeaponResolveHelper.unwrap(raw);
                // represented.add returns false for a key already present, so one call both
                // filters duplicates and records the new weapon; a weapon reached from two hosts
                // yields one station.
                if (weapon == null || isAps(weapon, apsUnitIds)
                        || !represented.add(new InstalledWeapon(weapon))) {
                    continue;
                }
                WeaponUnit mount = weapon.getWeaponUnit();
                stations.add(new RVP_WorkshopStation(mount, null, -1, -1,
                        unitTitle(mount), weapon));
            }
        }
        // List.sort is stable, so stations with the same unit index keep the order they were added
        // in: group stations, then whole-unit, then fixed.
        stations.sort(Comparator.comparingInt(station -> station.unit().getIndex()));
        return stations;
    }

    /**
     * && binds tighter than ||, so a weapon counts as APS either by its unit id being a launcher
     * part or by having grenade data whose grenade type is "aps".
     */
    private static boolean isAps(AbstractVehicleWeapon<?> weapon, Set<String> ids) {
        return ids.contains(weapon.getWeaponUnit().getId())
                || weapon.getData() instanceof VehicleGrenadeWeaponData grenade
                && "aps".equals(grenade.getGrenade());
    }

    /**
     * Group ids ending in _ap or _he in any case take fixed ammo-type titles. Otherwise a unit
     * with several groups gets the slot label built from the unit title and the ordinal (the
     * second of two groups passes 2), and a single group uses the unit title alone.
     */
    private static String groupTitle(String groupId, WeaponUnit unit, int total, int ordinal) {
        if (groupId != null && !groupId.isBlank()) {
            String normalized = groupId.toLowerCase(Locale.ROOT);
            if (normalized.endsWith("_ap")) {
                return I18n.m_118938_("gui.ywzj_rvp.variants.ammo.anti_armor");
            }
            if (normalized.endsWith("_he")) {
                return I18n.m_118938_("gui.ywzj_rvp.variants.ammo.anti_infantry");
            }
        }
        return total > 1 ? I18n.m_118938_("gui.ywzj_rvp.workshop.station_slot", unitTitle(unit), ordinal)
                : unitTitle(unit);
    }

    /**
     * Falls back to the id when the name is blank or equal to the id, dropping a leading variable_
     * and turning underscores into spaces, so variable_main_gun becomes "main gun".
     */
    private static String unitTitle(WeaponUnit unit) {
        String title = unit.getName().getString();
        return (title.isBlank() || title.equals(unit.getId()))
                ? unit.getId().replaceFirst("^variable_", "").replace('_', ' ')
                : title;
    }

    /**
     * A fixed station always offers one choice; otherwise the count comes from the unit's weapon
     * list when group is null, or from the group's sub-weapons.
     */
    int size() {
        if (fixedWeapon != null) {
            return 1;
        }
        return group == null ? unit.weapons.size() : group.getSubWeapons().size();
    }

    /**
     * The index uses the same source as size. Whole-unit entries go through unit.proxyWeapon, and
     * for fixed stations the index is ignored.
     */
    AbstractVehicleWeapon<?> weapon(int index) {
        if (fixedWeapon != null) {
            return fixedWeapon;
        }
        return group == null
                ? unit.proxyWeapon(unit.weapons.get(index))
                : group.getSubWeapons().get(index);
    }

    /**
     * Single-choice stations report 0 without asking the unit or group; otherwise the unit's
     * current index or the group's selected index is read.
     */
    int equipped() {
        if (size() == 1) {
            return 0;
        }
        return group == null ? unit.getCurrentWeaponIndex() : group.getSelectedIndex();
    }

    /**
     * Whole-unit and fixed stations (group null) send a select message addressed by unit index.
     * Group stations send the RVP message with unit id, slot and groupIndex, the same values
     * collect used to resolve the group.
     */
    void equip(AbstractVehicle vehicle, int subIndex) {
        if (group == null) {
            Channel.CHANNEL.sendToServer(new ClientVehicleSelectPartWeapon(
                    vehicle.m_19879_(), unit.getIndex(), subIndex));
        } else {
            RVP_Network.CHANNEL.sendToServer(new C2SSelectModdingSubWeapon(
                    vehicle.m_19879_(), unit.getId(), slot, subIndex, groupIndex));
        }
    }
}
