/*
 * Remembers, per station, the weapon index last synced, so callers send a switch only when
 * markSwitched reports a change.
 */
package org.zenmerio.rvp.weapon.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * The weapon index last synced per station, so a switch is sent once; cleared with the other
 * static tables when the server stops.
 */
public final class RVP_WeaponSwitchSyncHelper {
    private static final Map<WeaponUnit, Integer> SYNCED_INDEX = new ConcurrentHashMap<>();

    private RVP_WeaponSwitchSyncHelper() {
    }

    /** True when the index differs from the one last synced for the station (and records it). */
    public static boolean markSwitched(WeaponUnit unit, int index) {
        Integer previous = SYNCED_INDEX.put(unit, index);
        // The stored Integer is unboxed for the comparison: marking 2 then 2 gives false, then 3
        // gives true; a station's first mark is always true.
        return previous == null || previous != index;
    }

    public static void clearAll() {
        SYNCED_INDEX.clear();
    }
}
