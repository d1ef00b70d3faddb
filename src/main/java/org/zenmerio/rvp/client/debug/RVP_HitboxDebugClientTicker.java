/*
 * Periodically dumps a hitbox snapshot of the local vehicle while hitbox debugging is enabled,
 * driven by the Forge client tick on the game event bus.
 */
package org.zenmerio.rvp.client.debug;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.debug.RVP_HitboxDebug;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_HitboxDebugClientTicker {
    private RVP_HitboxDebugClientTicker() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase passes, so each client tick is handled once, and the disabled check
        // comes before any client state is read.
        if (event.phase != TickEvent.Phase.END || !RVP_HitboxDebug.isEnabled()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // The modulo on the tick counter spaces dumps out, e.g. an interval of 20 dumps at counter
        // values 0, 20 and 40.
        if (mc.f_91074_ == null || mc.f_91074_.f_19797_ % RVP_HitboxDebug.getIntervalTicks() != 0) {
            return;
        }

        // When there is no local vehicle player or no vehicle, null is still passed on instead of
        // skipping the dump.
        AbstractVehicle vehicle = LocalVehiclePlayer.instance == null ? null : LocalVehiclePlayer.instance.vehicle;
        RVP_HitboxDebug.dumpVehicleSnapshot("periodic", vehicle);
    }
}
