/*
 * Caches each vehicle's last maintenance report as an immutable State and runs it down locally.
 * set stores a report, clientTick lowers every entry by one step per call, and get reads the
 * current value. Use time is spent first, and the cooldown only starts falling once use reaches 0.
 */
package org.zenmerio.rvp.client.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each vehicle's maintenance use and cooldown as the server last reported, counted down on the
 * client each tick.
 */
public final class RVP_ClientMaintenanceState {
    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();

    /** Remaining ticks of the repair in progress and of the cooldown after it. */
    public record State(int useRemain, int cooldownRemain) {
        public boolean isUsing() {
            return useRemain > 0;
        }

        public boolean isCoolingDown() {
            return !isUsing() && cooldownRemain > 0;
        }
    }

    private RVP_ClientMaintenanceState() {
    }

    /** Null until the server has sent this vehicle's state. */
    public static State get(int vehicleEntityId) {
        return STATES.get(vehicleEntityId);
    }

    public static void set(int vehicleEntityId, int useRemain, int cooldownRemain) {
        // Negative counts are stored as 0.
        STATES.put(vehicleEntityId, new State(Math.max(0, useRemain), Math.max(0, cooldownRemain)));
    }

    public static void clientTick() {
        // Example: (2, 100) becomes (1, 100), then (0, 100), then (0, 99). Entries are only zeroed
        // here and never removed; only clear drops them.
        STATES.replaceAll((id, state) -> state.useRemain() > 0
                ? new State(state.useRemain() - 1, state.cooldownRemain())
                : new State(0, Math.max(0, state.cooldownRemain() - 1)));
    }

    public static void clear() {
        STATES.clear();
    }
}
