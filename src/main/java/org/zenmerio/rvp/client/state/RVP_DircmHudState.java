/*
 * Holds, per vehicle id, an immutable Snapshot of its DIRCM channels, replaced wholesale by each
 * put. An empty or null report removes the vehicle, after which get returns null for it.
 */
package org.zenmerio.rvp.client.state;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The DIRCM turrets of each vehicle as last reported: per emitting bone, the missile it aims at
 * and whether it is irradiating.
 */
public final class RVP_DircmHudState {
    private static final Map<Integer, Snapshot> STATES = new ConcurrentHashMap<>();

    public record ChannelSnapshot(String boneName, int targetId, boolean irradiating) {
    }

    public record Snapshot(List<ChannelSnapshot> channels) {
        public Snapshot {
            // A null list becomes empty and any other list is copied, so later changes by the
            // sender do not reach the snapshot.
            channels = channels == null ? List.of() : List.copyOf(channels);
        }
    }

    private RVP_DircmHudState() {
    }

    public static void put(int vehicleId, List<ChannelSnapshot> channels) {
        if (channels == null || channels.isEmpty()) STATES.remove(vehicleId);
        else STATES.put(vehicleId, new Snapshot(channels));
    }

    public static Set<Integer> vehicleIds() {
        // Returns a copy of the ids, so a caller can iterate it while puts and removes go on.
        return Set.copyOf(STATES.keySet());
    }

    public static Snapshot get(int vehicleId) {
        return STATES.get(vehicleId);
    }

    public static void clear() {
        STATES.clear();
    }
}
