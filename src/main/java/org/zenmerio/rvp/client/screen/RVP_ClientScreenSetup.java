/*
 * Registers RVP_UiResources.INSTANCE as a reload listener on the mod event bus, and only on the
 * client. It then runs on each client resource reload.
 */
package org.zenmerio.rvp.client.screen;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client start of the screens: the UI prewarm listens to client resource reloads. */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RVP_ClientScreenSetup {
    private RVP_ClientScreenSetup() {
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(RVP_UiResources.INSTANCE);
    }
}
