/*
 * Turns each HBM missile snapshot into proxy entities stored in the local vehicle player's
 * server-entity map. A proxy already held under the same id in the same level is reused, and a new
 * one is made otherwise. After every entry is applied, proxies whose ids the snapshot left out are
 * removed, so each snapshot stands as the complete set for that level.
 */
package org.zenmerio.rvp.client.state;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.zenmerio.rvp.network.S2CHbmMissileSnapshot;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

/**
 * HBM missile contacts become proxy entities among the local vehicle player's server entities,
 * where radars and the map find them; a snapshot replaces the previous proxies of its level.
 */
public final class RVP_ClientHbmMissileState {
    private RVP_ClientHbmMissileState() {
    }

    public static void accept(S2CHbmMissileSnapshot message) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // A snapshot for a dimension other than the loaded level, or one that arrives with no
        // level, player or vehicle player, is dropped whole and removes no proxies.
        if (local == null || level == null || mc.f_91074_ == null || !level.m_46472_().m_135782_().equals(message.dimension())) return;
        Set<Integer> seen = new HashSet<>();
        for (S2CHbmMissileSnapshot.Entry entry : message.entries()) {
            LocalVehiclePlayer.ServerEntity known = local.serverEntities.get(entry.id());
            // A proxy bound to another level is replaced rather than updated, so no proxy refers
            // to a level other than the current one.
            RVP_RemoteHbmMissileEntity proxy = known != null && known.entity instanceof RVP_RemoteHbmMissileEntity hbm
                    && hbm.m_9236_() == level ? hbm : new RVP_RemoteHbmMissileEntity(level, entry.id());
            proxy.apply(entry);
            // Every entry gets a fresh slot stamped with the player's current tick count, even
            // when the proxy is reused.
            LocalVehiclePlayer.ServerEntity slot = new LocalVehiclePlayer.ServerEntity();
            slot.entity = proxy;
            slot.updateTick = mc.f_91074_.f_19797_;
            local.serverEntities.put(entry.id(), slot);
            seen.add(entry.id());
        }
        // Only proxy entries are pruned; other server entities in the map are left as they are.
        local.serverEntities.entrySet().removeIf(e -> e.getValue().entity instanceof RVP_RemoteHbmMissileEntity
                && !seen.contains(e.getKey()));
    }
}
