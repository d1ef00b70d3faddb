/*
 * Forwards vehicle join and leave events on the server to the ECM active manager, which can track
 * vehicles as they enter and leave a level. Both handlers first return on the level's side check.
 * Only AbstractVehicle entities in a ServerLevel reach the manager, and each event produces at
 * most one call.
 */
package org.zenmerio.rvp.ecm;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RVP_EcmActiveEventHandler {

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }

        if (event.getEntity() instanceof AbstractVehicle vehicle) {
            // The ServerLevel pattern hands the manager a typed server level and skips any other
            // level implementation.
            if (event.getLevel() instanceof ServerLevel serverLevel) {
                RVP_EcmActiveManager.onVehicleJoin(vehicle, serverLevel);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }

        if (event.getEntity() instanceof AbstractVehicle vehicle) {
            if (event.getLevel() instanceof ServerLevel serverLevel) {
                // Leave mirrors join, so every vehicle that was registered on join gets a matching
                // removal call.
                RVP_EcmActiveManager.onVehicleLeave(vehicle, serverLevel);
            }
        }
    }
}
