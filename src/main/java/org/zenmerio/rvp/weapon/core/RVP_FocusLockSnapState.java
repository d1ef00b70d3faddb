/*
 * Keeps a process-wide record of which weapon units have a snapped focus-lock shot and the id of
 * each one's target entity. mark and clear change the record; isSnapped and targetId read it.
 * stations returns a copy of all marked units. Every method taking a unit treats null as absent,
 * and mark ignores a null target.
 */
package org.zenmerio.rvp.weapon.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Tracks WeaponUnits whose focus-lock shot is snapped, together with the
 * id of the snapped target entity.
 */
public final class RVP_FocusLockSnapState {
    /**
     * Weak keys let a unit drop out once nothing else references it, and the synchronized wrapper
     * guards single calls across threads.
     */
    private static final Map<WeaponUnit, Integer> SNAPPED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private RVP_FocusLockSnapState() {
    }

    public static void mark(WeaponUnit unit, Entity target) {
        if (unit != null && target != null) {
            SNAPPED.put(unit, target.m_19879_());
        }
    }

    public static void clear(WeaponUnit unit) {
        if (unit != null) {
            SNAPPED.remove(unit);
        }
    }

    public static boolean isSnapped(WeaponUnit unit) {
        return unit != null && SNAPPED.containsKey(unit);
    }

    public static int targetId(WeaponUnit unit) {
        Integer id = unit == null ? null : SNAPPED.get(unit);
        // -1 stands for no snapped target, and a null unit also gets -1.
        return id == null ? -1 : id;
    }

    public static List<WeaponUnit> stations() {
        // Iterating a synchronizedMap view requires holding the map's lock, so the copy is made
        // inside it and callers get a list they can use without locking.
        synchronized (SNAPPED) {
            return new ArrayList<>(SNAPPED.keySet());
        }
    }
}
