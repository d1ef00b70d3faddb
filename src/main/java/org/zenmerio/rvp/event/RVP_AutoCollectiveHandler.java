/*
 * Keeps a server-side flight mode for each helicopter, keyed by its UUID, and pushes each change
 * to clients with S2CRotaryFlightModeSync. setHoverMode and the end-of-tick scan both go through
 * update, which sends a packet only when the stored mode actually changes. A player who boards a
 * helicopter is sent its current mode directly, and the map is cleared when the server stops.
 */
package org.zenmerio.rvp.event;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CRotaryFlightModeSync;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;

/**
 * Server side of the rotary flight modes: which mode each helicopter with an auto-collective
 * config flies in, following its hover flag, and the sync of a changed mode to the clients.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_AutoCollectiveHandler {
    /**
     * A vehicle with no entry reads as NORMAL.
     */
    private static final Map<UUID, RVP_RotaryFlightMode> MODES = new ConcurrentHashMap<>();

    private RVP_AutoCollectiveHandler() {
    }

    public static RVP_RotaryFlightMode getMode(RotaryWingVehicle vehicle) {
        return MODES.getOrDefault(vehicle.m_20148_(), RVP_RotaryFlightMode.NORMAL);
    }

    /** Turns hover on (HOVER) or off (back to NORMAL) and tells the clients. */
    public static void setHoverMode(RotaryWingVehicle vehicle, boolean hover) {
        // The flag is written before update, so the next server tick finds the flag and the mode
        // in agreement and sends nothing more.
        vehicle.hoverMode = hover;
        update(vehicle, hover ? RVP_RotaryFlightMode.HOVER : RVP_RotaryFlightMode.NORMAL);
    }

    private static void update(RotaryWingVehicle vehicle, RVP_RotaryFlightMode mode) {
        // put returns the previous mode, so setting the same mode twice sends nothing. On a level
        // that is not a ServerLevel the mode is still stored but not broadcast.
        if (MODES.put(vehicle.m_20148_(), mode) == mode || !(vehicle.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The vehicle is identified by its m_19879_ id and the mode by its ordinal, so the order
        // of the enum is part of the packet.
        S2CRotaryFlightModeSync message = new S2CRotaryFlightModeSync(vehicle.m_19879_(), mode.ordinal());
        for (ServerPlayer player : level.m_6907_()) {
            RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
        }
    }

    /** A hover flag the vehicle's own controls switched is followed into the mode. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so the scan happens once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            for (Entity entity : level.m_142646_().m_142273_()) {
                // The scan only maps hoverMode to HOVER or NORMAL. A vehicle in AUTO_COLLECTIVE
                // with hoverMode false is left as it is, while hoverMode true moves it to HOVER.
                if (entity instanceof RotaryWingVehicle vehicle
                        && RVP_VehicleExtendedConfigManager.hasAutoCollectiveConfig(vehicle.getVehicleId())
                        && vehicle.hoverMode != (getMode(vehicle) == RVP_RotaryFlightMode.HOVER)) {
                    update(vehicle, vehicle.hoverMode ? RVP_RotaryFlightMode.HOVER : RVP_RotaryFlightMode.NORMAL);
                }
            }
        }
    }

    /** A player boarding a helicopter learns its current mode. */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        if (event.isMounting() && event.getEntityMounting() instanceof ServerPlayer player
                && event.getEntityBeingMounted() instanceof RotaryWingVehicle vehicle) {
            // Only the boarding player is told, and a helicopter with no recorded mode is sent as
            // NORMAL.
            RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new S2CRotaryFlightModeSync(vehicle.m_19879_(), getMode(vehicle).ordinal()));
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // After this, a later server in the same process starts with every helicopter at NORMAL.
        MODES.clear();
    }
}
