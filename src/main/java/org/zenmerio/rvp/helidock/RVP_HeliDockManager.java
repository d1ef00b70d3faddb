/*
 * Keeps a concurrent set of vehicle UUIDs whose controls a helipad dock holds. A dock adds a
 * vehicle with lockControl and drops it with releaseControl, and autopilots ask isControlLocked
 * before flying it. Null ids are ignored, and the set is emptied when the server stops.
 */
package org.zenmerio.rvp.helidock;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Helicopters whose controls a helipad dock holds while it lands, parks or launches them. While
 * locked, no autopilot (such as the deployed-UAV hover) may fly them.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_HeliDockManager {
    private static final Set<UUID> CONTROL_LOCKS = ConcurrentHashMap.newKeySet();

    private RVP_HeliDockManager() {
    }

    public static void lockControl(UUID vehicleUuid) {
        if (vehicleUuid != null) CONTROL_LOCKS.add(vehicleUuid);
    }

    public static void releaseControl(UUID vehicleUuid) {
        if (vehicleUuid != null) CONTROL_LOCKS.remove(vehicleUuid);
    }

    public static boolean isControlLocked(UUID vehicleUuid) {
        return vehicleUuid != null && CONTROL_LOCKS.contains(vehicleUuid);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Without this, locks from one server run would remain if the same game process starts
        // another.
        CONTROL_LOCKS.clear();
    }
}
