/*
 * At the end of every SYNC_INTERVAL_TICK-th server tick, builds for each level a list of live
 * vehicles driven by a GunnerEntity and sends it to every player in that level. NON_EMPTY records
 * which dimensions last sent entries. When the last gunner-driven vehicle is gone, one empty
 * packet goes out so clients can clear their copy, and then nothing until entries return. The set
 * is cleared when the server stops, so a later server in the same process starts clean.
 */
package org.zenmerio.rvp.entity.gunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CGunnerVehicleSync;
import org.zenmerio.rvp.util.RVP_ServerVehicleIndex;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * No player steers a vehicle an AI gunner drives, so the server mirrors its yaw, pitch and the
 * gunner's faction to the players of its dimension every SYNC_INTERVAL_TICK ticks
 * (S2CGunnerVehicleSync, each snapshot replacing the last). A dimension whose last snapshot was
 * empty gets no further empty ones.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_GunnerVehicleSyncService {
    public static final int SYNC_INTERVAL_TICK = 2;

    /** Dimensions whose last snapshot held entries. */
    private static final Set<ResourceLocation> NON_EMPTY = new HashSet<>();

    private RVP_GunnerVehicleSyncService() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % SYNC_INTERVAL_TICK != 0) {
            return;
        }
        for (ServerLevel level : event.getServer().m_129785_()) {
            ResourceLocation dimension = level.m_46472_().m_135782_();
            List<S2CGunnerVehicleSync.Entry> entries = snapshot(level);
            // Example: snapshots [A], then [], then [] send [A] and mark the dimension, then send
            // one empty packet and unmark it, then send nothing.
            if (entries.isEmpty() && !NON_EMPTY.contains(dimension)) {
                continue;
            }
            if (entries.isEmpty()) {
                NON_EMPTY.remove(dimension);
            } else {
                NON_EMPTY.add(dimension);
            }
            S2CGunnerVehicleSync packet = new S2CGunnerVehicleSync(dimension, entries);
            // Only ServerPlayer instances receive the packet, and the same packet object is sent
            // to each player one at a time.
            for (ServerPlayer player : level.m_6907_().stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList()) {
                RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
            }
        }
    }

    /** The level's live vehicles a gunner drives, at most S2CGunnerVehicleSync.MAX_ENTRIES. */
    static List<S2CGunnerVehicleSync.Entry> snapshot(ServerLevel level) {
        List<S2CGunnerVehicleSync.Entry> entries = new ArrayList<>();
        for (AbstractVehicle vehicle : RVP_ServerVehicleIndex.getVehicles(level)) {
            // The cap stops collecting in index order, so vehicles past it are not synced on that
            // tick.
            if (entries.size() >= S2CGunnerVehicleSync.MAX_ENTRIES) {
                break;
            }
            // Only a gunner in the driver's place counts; gunners in other seats do not add the
            // vehicle.
            if (vehicle.m_6084_() && vehicle.getDriver() instanceof GunnerEntity gunner) {
                entries.add(new S2CGunnerVehicleSync.Entry(vehicle.m_19879_(), vehicle.m_146908_(), vehicle.m_146909_(),
                        gunner.getProfileFaction()));
            }
        }
        return entries;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        NON_EMPTY.clear();
    }
}
