/*
 * Decides how far a server player can track an entity and which remote vehicle view policy applies
 * to them. The inputs are the entity's range, the server view distance and a per-player view
 * distance reported by the client. Reports arrive through updateClientViewDistance and are stored
 * per server instance in CLIENT_VIEW_DISTANCES. resolve and visualPolicy read them and fall back
 * to the server view distance when a player has no report. A changed report asks the visual sync
 * service for a policy refresh, and logout and server stop drop the stored entries.
 */
package org.zenmerio.rvp.server.remotevisibility;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.config.RVP_Config;
import org.zenmerio.rvp.util.RVP_RemoteVehicleViewPolicy;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_EntityTrackingRange {
    private static final double HANDOVER_OVERLAP = 128D;
    /**
     * Keyed by server identity; an entry is created on the first client report for that server and
     * removed when that server stops.
     */
    private static final Map<MinecraftServer, ClientViewDistances> CLIENT_VIEW_DISTANCES = new IdentityHashMap<>();

    private RVP_EntityTrackingRange() {
    }

    public static double resolve(ServerPlayer observer, Entity target) {
        MinecraftServer server = observer.m_284548_().m_7654_();
        // Riding passengers may widen the tracking range of the vehicle.
        int trackingRange = target.m_6095_().m_20681_() * 16;
        // For example, a target value of 10 gives 160; a passenger value of 5 leaves it at 160,
        // while 12 raises it to 192.
        for (Entity passenger : target.m_146897_()) {
            trackingRange = Math.max(trackingRange, passenger.m_6095_().m_20681_() * 16);
        }

        int scaledRange = server.m_7186_(trackingRange);
        int serverViewDistance = server.m_6846_().m_11312_();
        ClientViewDistances clientDistances = CLIENT_VIEW_DISTANCES.get(server);
        // Without a stored report the client distance equals the server distance, so only the
        // server limit takes effect.
        int clientViewDistance = clientDistances == null
                ? serverViewDistance
                : clientDistances.get(observer.m_20148_(), serverViewDistance);
        return limitToViewDistance(scaledRange, serverViewDistance, clientViewDistance);
    }

    public static void updateClientViewDistance(
            ServerPlayer player,
            int chunks,
            boolean allowBeyond
    ) {
        MinecraftServer server = player.m_284548_().m_7654_();
        ClientViewDistances distances = CLIENT_VIEW_DISTANCES.computeIfAbsent(
                server,
                ignored -> new ClientViewDistances()
        );

        // The -1 fallback can never match a stored value, because update accepts only 2..32, so a
        // player's first report always triggers a refresh.
        int previousChunks = distances.get(player.m_20148_(), -1);
        boolean previousRequest = distances.requestsBeyond(player.m_20148_());
        // update throws for chunks outside 2..32 before storing anything, so a rejected report
        // keeps the old values and requests no refresh.
        distances.update(player.m_20148_(), chunks, allowBeyond);

        if (previousChunks != chunks || previousRequest != allowBeyond) {
            RVP_RemoteVehicleVisualSyncService.requestPolicyRefresh(server);
        }
    }

    /**
     * False when the server has no record or the player never asked to see beyond the view
     * distance.
     */
    static boolean clientRequestsBeyond(ServerPlayer player) {
        ClientViewDistances distances = CLIENT_VIEW_DISTANCES.get(
                player.m_284548_().m_7654_()
        );

        return distances != null && distances.requestsBeyond(player.m_20148_());
    }

    public static RVP_RemoteVehicleViewPolicy visualPolicy(ServerPlayer player) {
        MinecraftServer server = player.m_284548_().m_7654_();
        int serverChunks = server.m_6846_().m_11312_();
        ClientViewDistances distances = CLIENT_VIEW_DISTANCES.get(server);
        int clientChunks = distances == null
                ? serverChunks
                : distances.get(player.m_20148_(), serverChunks);
        boolean clientRequests = distances != null && distances.requestsBeyond(player.m_20148_());
        return RVP_RemoteVehicleViewPolicy.forConnection(
                server.m_6982_(),
                server.m_6992_(),
                RVP_Config.allowsVehiclesBeyondViewDistance(),
                clientRequests,
                serverChunks,
                clientChunks
        );
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Forgetting the player makes a reconnect fall back to the server view distance until the
        // client reports again.
        if (event.getEntity() instanceof ServerPlayer player) {
            ClientViewDistances distances = CLIENT_VIEW_DISTANCES.get(
                    player.m_284548_().m_7654_()
            );

            if (distances != null) {
                distances.remove(player.m_20148_());
            }
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        CLIENT_VIEW_DISTANCES.remove(event.getServer());
    }

    /**
     * Clamps the view distance to 2..32 before scaling by 16, so 40 acts as 32 (512) and 1 acts as
     * 2 (32).
     */
    static double limitToViewDistance(int scaledRange, int viewDistance) {
        return Math.min(scaledRange, Mth.m_14045_(viewDistance, 2, 32) * 16);
    }

    /**
     * The result is the smallest of the scaled range and both clamped view distances; a range of
     * 160 with server distance 10 and client distance 6 gives min(160, 160, 96) = 96.
     */
    static double limitToViewDistance(
            int scaledRange,
            int serverViewDistance,
            int clientViewDistance
    ) {
        return Math.min(
                limitToViewDistance(scaledRange, serverViewDistance),
                Mth.m_14045_(clientViewDistance, 2, 32) * 16D
        );
    }

    /**
     * Squared so callers can compare against squared distances; a handover of 160 gives (160 -
     * 128)^2 = 1024, and any handover up to 128 gives 0.
     */
    public static double preparationDistanceSquared(double handoverDistance) {
        // Preparation starts this overlap ahead of the handover distance.
        double preparationDistance = Math.max(0D, handoverDistance - HANDOVER_OVERLAP);
        return preparationDistance * preparationDistance;
    }

    /**
     * Per-server store of each player's reported view distance and beyond-view request; update and
     * remove keep both maps in step for a player.
     */
    static final class ClientViewDistances {
        private final Map<UUID, Integer> distances = new HashMap<>();
        private final Map<UUID, Boolean> beyondRequests = new HashMap<>();

        void update(UUID player, int chunks, boolean allowBeyond) {
            if (chunks < 2 || chunks > 32) {
                throw new IllegalArgumentException(
                        "Remote view distance must be within 2..32 chunks"
                );
            }

            distances.put(player, chunks);
            beyondRequests.put(player, allowBeyond);
        }

        int get(UUID player, int fallback) {
            return distances.getOrDefault(player, fallback);
        }

        boolean requestsBeyond(UUID player) {
            return beyondRequests.getOrDefault(player, false);
        }

        void remove(UUID player) {
            distances.remove(player);
            beyondRequests.remove(player);
        }
    }
}
