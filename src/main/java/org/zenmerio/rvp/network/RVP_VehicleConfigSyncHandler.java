/*
 * Collects the vehicle JSON held by RVP_VehicleExtendedConfigManager, keyed by ResourceLocation,
 * and broadcasts the whole map as text in one packet.
 */
package org.zenmerio.rvp.network;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;

/** Sends the server's current vehicle JSON to the clients. */
public final class RVP_VehicleConfigSyncHandler {
    private RVP_VehicleConfigSyncHandler() {
    }

    /** Every player online gets one S2CVehicleConfigSync; nothing is sent without a server. */
    public static void syncToAll() {
        // Without a current server there are no connected players to send to.
        if (ServerLifecycleHooks.getCurrentServer() == null) return;
        Map<ResourceLocation, String> vehicles = new HashMap<>();
        // Each JSON value becomes text through toString, so the packet carries strings rather than
        // JSON objects. A fresh map is built on every call.
        RVP_VehicleExtendedConfigManager.INSTANCE.getRawVehicleJson().forEach((id, json) -> vehicles.put(id, json.toString()));
        RVP_Network.CHANNEL.send(PacketDistributor.ALL.noArg(), new S2CVehicleConfigSync(vehicles));
    }
}
