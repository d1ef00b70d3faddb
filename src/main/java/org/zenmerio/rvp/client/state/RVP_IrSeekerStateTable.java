package org.zenmerio.rvp.client.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Seeker-state table for the IR seeker head.
 *
 * <p>Holds per-weapon seeker state (phase, acquire candidate and dwell, armed id).
 *
 * <p>Keyed by the ROOT {@link WeaponUnit} (a sub-mounted station shares its root's state),
 * then by weapon id.
 */
public final class RVP_IrSeekerStateTable {

    private RVP_IrSeekerStateTable() {
    }

    /** Per (unit, weapon) seeker phase. */
    public enum Phase {
        OFF,
        SEARCH,
        TRACKING,
        /** Set together with a valid {@code armedId}. */
        ARMED
    }

    public static final class State {
        public Phase phase = Phase.OFF;
        /** Acquire candidate entity id, or -1. */
        public int candidateId = -1;
        /** Accumulated dwell ticks on the candidate. */
        public int dwellTicks;
        /** Game tick the candidate was last in the envelope. */
        public long lastInEnvelopeTick;

        /** Armed target entity id, or -1. */
        public int armedId = -1;
        /** Game tick the armed target was last in the envelope. */
        public long lastArmedInEnvelopeTick;

        public int lastWrittenStationLockId = -1;

        /** Weapon id this state belongs to. */
        public ResourceLocation weaponId;
    }

    /** Sentinel id meaning no target. */
    private static final int NO_LOCK = -1;

    /**
     * Shared static state, created on demand. A sub-mounted station reads and writes its root's
     * entry.
     */
    private static final Map<WeaponUnit, Map<ResourceLocation, State>> STATES = new HashMap<>();

    /** Sub-mounted stations map to their root weapon unit. */
    public static WeaponUnit keyOf(WeaponUnit unit) {
        if (unit == null) {
            return null;
        }
        // A unit with no root is its own key.
        WeaponUnit root = unit.getRootParentWeaponUnit();
        return root != null ? root : unit;
    }

    /**
     * Creates the state on first use. The returned State is the live entry, so mutations persist.
     */
    public static State stateFor(WeaponUnit unit, ResourceLocation weaponId) {
        return STATES.computeIfAbsent(keyOf(unit), u -> new HashMap<>())
                .computeIfAbsent(weaponId, id -> {
                    State state = new State();
                    state.weaponId = id;
                    return state;
                });
    }

    /**
     * Unlike stateFor, this never creates an entry.
     */
    @Nullable
    public static State find(WeaponUnit unit, ResourceLocation weaponId) {
        Map<ResourceLocation, State> byWeapon = STATES.get(keyOf(unit));
        return byWeapon == null ? null : byWeapon.get(weaponId);
    }

    /** Removes one (unit, weapon) state. */
    public static void reset(WeaponUnit unit, ResourceLocation weaponId) {
        // Only the weapon entry is removed. The per-unit map stays even when empty, so isAllEmpty
        // can remain false.
        Map<ResourceLocation, State> byWeapon = STATES.get(keyOf(unit));
        if (byWeapon != null) {
            byWeapon.remove(weaponId);
        }
    }

    /** Clears every per-weapon state for one unit. */
    public static void clearUnit(WeaponUnit unit) {
        STATES.remove(keyOf(unit));
    }

    public static void clearAll() {
        STATES.clear();
    }

    public static boolean isAllEmpty() {
        return STATES.isEmpty();
    }

    /** Immutable snapshot of one unit's states. */
    public static Map<ResourceLocation, State> snapshot(WeaponUnit unit) {
        // The map is a copy, but the State objects in it are the live ones.
        Map<ResourceLocation, State> byWeapon = STATES.get(keyOf(unit));
        return byWeapon == null ? Map.of() : Map.copyOf(byWeapon);
    }

    /** Snapshot of every unit's states, with an immutable copy of each per-weapon map. */
    public static Map<WeaponUnit, Map<ResourceLocation, State>> snapshotAll() {
        // The outer map is a fresh mutable copy. Each inner map is an immutable copy of live State
        // objects.
        Map<WeaponUnit, Map<ResourceLocation, State>> out = new HashMap<>();
        for (Map.Entry<WeaponUnit, Map<ResourceLocation, State>> e : STATES.entrySet()) {
            out.put(e.getKey(), Map.copyOf(e.getValue()));
        }
        return out;
    }

    /**
     * The IR seeker's armed target entity for (unit, weapon), or {@code null} when there is
     * no armed id or the target cannot be resolved or is no longer alive.
     */
    @Nullable
    public static Entity getArmedEntity(WeaponUnit unit, @Nullable ResourceLocation weaponId) {
        State st = find(unit, weaponId);
        // A dead or unresolved target yields null, but armedId itself is left unchanged.
        if (st == null || st.armedId == NO_LOCK || unit.getVehicle() == null) {
            return null;
        }
        Entity target = RVP_ClientWeaponTargets.resolve(
                (ClientLevel) unit.getVehicle().m_9236_(), st.armedId);
        return target != null && target.m_6084_() ? target : null;
    }

    /**
     * Whether (unit, weapon) is currently in the ARMED phase with an armed id set.
     */
    public static boolean isArmed(WeaponUnit unit, @Nullable ResourceLocation weaponId) {
        // Both the phase and the id must agree.
        State st = find(unit, weaponId);
        return st != null && st.phase == Phase.ARMED && st.armedId != NO_LOCK;
    }
}
