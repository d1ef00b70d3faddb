/*
 * Keeps the programmed airburst distance for each vehicle, weapon station and weapon slot in one
 * static concurrent map. Entries are keyed by the vehicle's m_19879_ value, the unit's index and
 * the slot. Readers get 0 for an unset slot, and also when the vehicle or unit is null. Because
 * set removes the entry rather than store a non-positive distance, the map only ever holds
 * positive values.
 */
package org.zenmerio.rvp.weapon.fuse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * The airburst distance (metres) programmed per vehicle, station and weapon slot; 0 when none is
 * set.
 */
public final class RVP_AirburstRangeStore {
    private record Key(int vehicleId, int unitIndex, int weaponIndex) {
    }

    private static final Map<Key, Integer> RANGES = new ConcurrentHashMap<>();

    private RVP_AirburstRangeStore() {
    }

    public static int get(AbstractVehicle vehicle, WeaponUnit unit, int weaponIndex) {
        if (vehicle == null || unit == null) return 0;
        return RANGES.getOrDefault(new Key(vehicle.m_19879_(), unit.getIndex(), weaponIndex), 0);
    }

    /** A distance of 0 or less clears the slot. */
    public static void set(AbstractVehicle vehicle, WeaponUnit unit, int weaponIndex, int distance) {
        Key key = new Key(vehicle.m_19879_(), unit.getIndex(), weaponIndex);
        if (distance > 0) RANGES.put(key, distance);
        else RANGES.remove(key);
    }

    public static void clearVehicle(int vehicleId) {
        // Walks every stored entry, so the cost grows with the total number of programmed slots
        // across all vehicles.
        RANGES.keySet().removeIf(key -> key.vehicleId() == vehicleId);
    }

    public static void clearAll() {
        RANGES.clear();
    }
}
