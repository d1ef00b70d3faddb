/*
 * Keeps, for each vehicle UUID, the module stages of each bone that are currently inactive, in a
 * concurrent map shared by all callers. Reads go through isModuleDestroyed or a deep immutable
 * copy, so callers never get the live sets. setInactive and clear send S2CBoneModuleState.sync
 * only when stored state really changed. clearAll empties the table without any sync. A vehicle's
 * inner map is dropped once its last bone is made whole.
 */
package org.zenmerio.rvp.vehicle;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.zenmerio.rvp.network.S2CBoneModuleState;

/**
 * Server table of each vehicle's inactive bone modules, keyed by vehicle UUID and bone name. A
 * module stage in the set is reached: TURRET_TRAVERSE_DAMAGED for the light stage, TURRET_TRAVERSE
 * once the module is lost.
 */
public final class RVP_BoneModuleStateTable {
    private static final Map<UUID, Map<String, Set<BoneModuleType>>> INACTIVE = new ConcurrentHashMap<>();

    private RVP_BoneModuleStateTable() {
    }

    /** An immutable copy; empty when the vehicle has no inactive module. */
    public static Map<String, Set<BoneModuleType>> getInactiveModules(UUID vehicle) {
        Map<String, Set<BoneModuleType>> bones = vehicle == null ? null : INACTIVE.get(vehicle);
        if (bones == null) return Map.of();
        Map<String, Set<BoneModuleType>> copy = new HashMap<>();
        // Each stage set is copied too, so a later setInactive cannot change what the caller
        // already holds.
        bones.forEach((bone, types) -> copy.put(bone, Set.copyOf(types)));
        return Map.copyOf(copy);
    }

    public static boolean isModuleDestroyed(UUID vehicle, String bone, BoneModuleType type) {
        Map<String, Set<BoneModuleType>> bones = vehicle == null ? null : INACTIVE.get(vehicle);
        // A null vehicle, a null bone or an unknown bone counts as not destroyed, so
        // isModuleActive reports true for it.
        Set<BoneModuleType> types = bones == null || bone == null ? null : bones.get(bone);
        return types != null && types.contains(type);
    }

    public static boolean isModuleActive(UUID vehicle, String bone, BoneModuleType type) {
        return !isModuleDestroyed(vehicle, bone, type);
    }

    /**
     * Replaces the inactive stages of one bone; an empty set makes the bone whole again. A change
     * goes to the players tracking the vehicle.
     */
    public static void setInactive(UUID vehicle, String bone, Set<BoneModuleType> types) {
        if (vehicle == null || bone == null) return;
        Map<String, Set<BoneModuleType>> bones = INACTIVE.computeIfAbsent(vehicle, id -> new ConcurrentHashMap<>());
        // Null or empty input means the bone is whole. Otherwise an EnumSet copy is stored, so
        // later edits to the caller's set do not reach the table.
        Set<BoneModuleType> next = types == null || types.isEmpty() ? null : EnumSet.copyOf(types);
        // previous is what the bone held before, or null. Setting {TURRET_TRAVERSE_DAMAGED} twice
        // gives previous equal to next the second time, so no sync is sent.
        Set<BoneModuleType> previous = next == null ? bones.remove(bone) : bones.put(bone, next);
        // The two-argument remove drops the inner map only while it is still the mapped one.
        if (bones.isEmpty()) INACTIVE.remove(vehicle, bones);
        if (!Objects.equals(previous, next)) S2CBoneModuleState.sync(vehicle);
    }

    public static void clear(UUID vehicle) {
        if (vehicle != null && INACTIVE.remove(vehicle) != null) S2CBoneModuleState.sync(vehicle);
    }

    public static void clearAll() {
        INACTIVE.clear();
    }
}
