/*
 * Clears the Distant Horizons compatibility client resources whenever the client logs out, and
 * when a level unloads if that level passes m_5776_.
 */
package org.zenmerio.rvp.client.compat.distanthorizons;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_DhCompatLifecycle {
    private RVP_DhCompatLifecycle() {
    }

    @SubscribeEvent
    public static void onLevelUnload(final LevelEvent.Unload event) {
        // Unloads that fail this check leave the resources in place.
        if (event.getLevel().m_5776_()) {
            RVP_DistantHorizonsCompatBootstrap.clearClientResources();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Runs with no level check, so resources are released even if no matching unload event
        // fires.
        RVP_DistantHorizonsCompatBootstrap.clearClientResources();
    }
}
