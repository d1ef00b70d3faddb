/*
 * Holds, per player UUID, which vehicle part that player is scoping through, with an expiry game
 * time 90 ticks after each update. An update with active false or a negative index removes the
 * entry, and get evicts entries past expiry when they are read.
 */
package org.zenmerio.rvp.sight;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class RVP_ScopeViewStateTable {
    private static final long EXPIRE_TICKS = 90L;
    private static final Map<UUID, ScopeState> STATES = new ConcurrentHashMap<>();

    private RVP_ScopeViewStateTable() {
    }

    public static void update(ServerPlayer player, int vehicleId, int partUnitIndex, boolean active, long gameTime) {
        if (!active || partUnitIndex < 0) {
            STATES.remove(player.m_20148_());
            return;
        }
        // Each update pushes the expiry forward, so the entry lasts only while updates keep
        // arriving.
        STATES.put(player.m_20148_(), new ScopeState(vehicleId, partUnitIndex, gameTime + EXPIRE_TICKS));
    }

    public static ScopeState get(ServerPlayer player, long gameTime) {
        ScopeState state = STATES.get(player.m_20148_());
        if (state == null) {
            return null;
        }
        // The strict comparison keeps a state valid through its expiry tick itself.
        if (state.expireGameTime() < gameTime) {
            STATES.remove(player.m_20148_());
            return null;
        }
        return state;
    }

    public static void clear(UUID playerId) {
        STATES.remove(playerId);
    }

    public record ScopeState(int vehicleId, int partUnitIndex, long expireGameTime) {
    }
}
