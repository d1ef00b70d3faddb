/*
 * Forwards level join/leave events and end-of-tick server ticks to RVP_DircmRuntimeManager.
 * Vehicles are registered on join; on leave, every entity goes to onEntityLeave and vehicles also
 * go to onVehicleLeave. Each tick, every level is processed in a fixed order: its live vehicles
 * are ticked first, then tickBaseInfraredJams runs, then affected bullets are ticked.
 */
package org.zenmerio.rvp.event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.zenmerio.rvp.dircm.RVP_DircmRuntimeManager;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RVP_DircmEventHandler {

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof AbstractVehicle vehicle) {
            if (event.getLevel() instanceof ServerLevel level) {
                RVP_DircmRuntimeManager.onVehicleJoin(vehicle, level);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveWorld(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        // Runs for every leaving entity, so a leaving vehicle gets this generic call before
        // onVehicleLeave.
        RVP_DircmRuntimeManager.onEntityLeave(event.getEntity());
        if (event.getEntity() instanceof AbstractVehicle vehicle) {
            if (event.getLevel() instanceof ServerLevel level) {
                RVP_DircmRuntimeManager.onVehicleLeave(vehicle, level);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both phases; handling only END keeps the work to one pass per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_142646_().m_142273_()) {
                if (entity instanceof AbstractVehicle vehicle) {
                    // Vehicles that are destroyed, or whose m_213877_() is true, are not ticked.
                    if (!vehicle.m_213877_() && !vehicle.isDestroyed()) {
                        RVP_DircmRuntimeManager.tick(vehicle);
                    }
                }
            }
            RVP_DircmRuntimeManager.tickBaseInfraredJams(level);
            // This second, separate pass runs after the jam update for this level. A bullet
            // qualifies while jammed, or while dircmNoRedesignateTick is still positive (for
            // example 3).
            for (Entity entity : level.m_142646_().m_142273_()) {
                if (entity instanceof RVP_BaseBullet bullet) {
                    if (bullet.dircmJammed || bullet.dircmNoRedesignateTick > 0) {
                        RVP_DircmRuntimeManager.tickJammedProjectile(bullet);
                    }
                }
            }
        }
    }
}
