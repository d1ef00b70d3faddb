/*
 * Runs a snapshot pass for every player at the end of every fifth server tick, or on the next tick
 * after requestPolicyRefresh. For each player, sync walks the player's level and filters entities
 * with isRemoteFor. It builds vehicle and ammo entry lists, each capped per packet, and compares
 * them with the Sent record kept per player UUID to decide which packets go out. SENT is the
 * shared state: it is written after every pass, dropped on logout and cleared when the server
 * stops.
 */
package org.zenmerio.rvp.server.remotevisibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.Collections;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.zenmerio.rvp.config.RVP_CommonConfig;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CRemoteAmmoSnapshot;
import org.zenmerio.rvp.network.remotevisibility.S2CRemoteAmmoEntitySnapshot;
import org.zenmerio.rvp.network.remotevisibility.S2CRemoteVehicleVisualSnapshot;
import org.zenmerio.rvp.util.RVP_RemoteVehicleViewPolicy;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * While remote visuals are on, sends each player the vehicles (by the visibility policy) and the
 * RVP ammunition that are beyond the range the player tracks entities in, yet within what the
 * player's view policy allows, every few ticks. A player is sent again only when the view policy
 * changed or something is (or was) to be shown, so an empty set is sent once to clear the client.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_RemoteVehicleVisualSyncService {
    /**
     * At the usual 20 ticks per second this gives at most four regular passes per second.
     */
    private static final int INTERVAL_TICKS = 5;
    /**
     * Backed by a weak map, so a pending refresh does not keep a server object reachable.
     */
    private static final Set<MinecraftServer> REFRESH = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * The last policy sent to each player, and whether that player's last vehicle and ammo lists
     * were non-empty.
     */
    private static final Map<UUID, Sent> SENT = new HashMap<>();

    private record Sent(RVP_RemoteVehicleViewPolicy policy, boolean vehicles, boolean ammo) {
    }

    private RVP_RemoteVehicleVisualSyncService() {
    }

    /** The players' view policies are sent again on the next server tick. */
    public static void requestPolicyRefresh(MinecraftServer server) {
        REFRESH.add(server);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each tick is handled once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // remove both reads and consumes the request, so one refresh forces exactly one pass
        // outside the interval.
        boolean refresh = REFRESH.remove(server);
        // If m_129921_ returns 12 and no refresh is pending, 12 % 5 = 2 and the pass is skipped;
        // at 15 it runs.
        if (!refresh && server.m_129921_() % INTERVAL_TICKS != 0) {
            return;
        }
        // Visuals need both the rendering switch and a mode other than OFF. When either is off,
        // every player still goes through sync with empty lists, so a client that had visuals gets
        // one clearing packet.
        boolean visualsOn = RVP_CommonConfig.isRemoteVehicleRenderingEnabled()
                && RVP_CommonConfig.getRemoteVehicleVisibilityMode() != RVP_CommonConfig.VisibilityMode.OFF;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            sync(player, visualsOn);
        }
    }

    private static void sync(ServerPlayer player, boolean visualsOn) {
        RVP_RemoteVehicleViewPolicy policy = RVP_EntityTrackingRange.visualPolicy(player);
        boolean requestsBeyond = RVP_EntityTrackingRange.clientRequestsBeyond(player);
        ServerLevel level = player.m_284548_();
        ResourceLocation dimension = level.m_46472_().m_135782_();
        List<S2CRemoteVehicleVisualSnapshot.Entry> vehicles = new ArrayList<>();
        List<S2CRemoteAmmoEntitySnapshot.Entry> ammo = new ArrayList<>();
        List<S2CRemoteAmmoSnapshot.Entry> ammoPositions = new ArrayList<>();
        if (visualsOn) {
            // Only the player's own level is scanned, so entities in other dimensions are never
            // sent.
            for (Entity entity : level.m_8583_()) {
                if (!isRemoteFor(player, entity, policy, requestsBeyond)) {
                    continue;
                }
                // Once MAX_ENTRIES vehicles are collected, further vehicles are left out of this
                // pass, in the level's iteration order. A vehicle with a null vehicle id, or one
                // the policy rejects, is not sent.
                if (entity instanceof AbstractVehicle vehicle && vehicle.getVehicleId() != null
                        && RVP_RemoteVehicleVisibilityPolicy.classify(vehicle).isPresent()
                        && vehicles.size() < S2CRemoteVehicleVisualSnapshot.MAX_ENTRIES) {
                    // A null display id falls back to the vehicle id, which was checked non-null
                    // above, so the entry always carries a display key.
                    vehicles.add(new S2CRemoteVehicleVisualSnapshot.Entry(vehicle.m_19879_(), vehicle.m_20148_(),
                            ForgeRegistries.ENTITY_TYPES.getKey(vehicle.m_6095_()), vehicle.getVehicleId(),
                            vehicle.getDisplayId() == null ? vehicle.getVehicleId() : vehicle.getDisplayId(),
                            vehicle.m_20182_(), vehicle.m_20184_(), vehicle.m_146908_(), vehicle.m_146909_()));
                } else if (entity instanceof RVP_BaseBullet bullet && ammo.size() < S2CRemoteAmmoSnapshot.MAX_ENTRIES) {
                    // Both ammo lists grow together under one cap, so the entity snapshot and the
                    // position snapshot hold the same bullets in the same order. Each entry
                    // carries the bullet's data written into a fresh tag.
                    ammo.add(new S2CRemoteAmmoEntitySnapshot.Entry(bullet.m_19879_(),
                            ForgeRegistries.ENTITY_TYPES.getKey(bullet.m_6095_()), bullet.m_20182_(), bullet.m_20184_(),
                            bullet.m_20240_(new CompoundTag())));
                    ammoPositions.add(new S2CRemoteAmmoSnapshot.Entry(bullet.m_19879_(),
                            bullet.m_20185_(), bullet.m_20186_(), bullet.m_20189_()));
                }
            }
        }
        Sent last = SENT.get(player.m_20148_());
        // A player with no record counts as a policy change. The first pass after login or server
        // start therefore always sends a vehicle packet carrying the policy, even if the list is
        // empty.
        boolean policyChanged = last == null || !last.policy().equals(policy);
        PacketDistributor.PacketTarget target = PacketDistributor.PLAYER.with(() -> player);
        // last is non-null whenever policyChanged is false, so last.vehicles() never runs on a
        // missing record. Sending when the previous list was non-empty delivers the empty list
        // that clears the client.
        if (policyChanged || !vehicles.isEmpty() || last.vehicles()) {
            RVP_Network.CHANNEL.send(target, new S2CRemoteVehicleVisualSnapshot(dimension, policy, vehicles));
        }
        // Ammo packets carry no policy, so a first pass with no ammo sends nothing. The explicit
        // null check is needed because this test does not go through policyChanged.
        if (!ammo.isEmpty() || last != null && last.ammo()) {
            RVP_Network.CHANNEL.send(target, new S2CRemoteAmmoEntitySnapshot(dimension, ammo));
            RVP_Network.CHANNEL.send(target, new S2CRemoteAmmoSnapshot(dimension, ammoPositions));
        }
        // The record is stored after sending, so the next pass compares against what this pass
        // produced, including an empty result.
        SENT.put(player.m_20148_(), new Sent(policy, !vehicles.isEmpty(), !ammo.isEmpty()));
    }

    /**
     * Not the player's own ride, beyond the player's tracking range for it (so the client does not
     * have it), and within what the view policy lets the player see.
     */
    private static boolean isRemoteFor(ServerPlayer player, Entity entity, RVP_RemoteVehicleViewPolicy policy, boolean requestsBeyond) {
        // Excludes the player, entities for which m_213877_ is true, and the player's own ride.
        if (entity == player || entity.m_213877_() || entity == player.m_20201_()) {
            return false;
        }
        double dx = entity.m_20185_() - player.m_20185_();
        double dz = entity.m_20189_() - player.m_20189_();
        // Distance is horizontal only. For example, dx 300 and dz 400 give 250000, which is beyond
        // a range of 128 (squared: 16384).
        double distanceSquared = dx * dx + dz * dz;
        double range = RVP_EntityTrackingRange.resolve(player, entity);
        // The short-circuit skips the policy for entities inside tracking range. Height is passed
        // as a supplier, so it is computed only if allowsDistance calls it.
        return distanceSquared > range * range
                && policy.allowsDistance(distanceSquared, policy.viewDistanceChunks(), requestsBeyond,
                () -> RVP_RemoteVehicleViewPolicy.heightAboveGround(entity));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A returning player starts with no record and so gets a fresh vehicle packet on the first
        // pass.
        SENT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops all per-server state, so a later server in the same process starts with no records
        // or pending refresh.
        REFRESH.remove(event.getServer());
        SENT.clear();
    }
}
