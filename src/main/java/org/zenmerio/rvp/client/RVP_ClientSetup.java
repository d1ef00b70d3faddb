/*
 * At client setup, installs the client states as the handlers of two packet endpoints that wait
 * for one. At overlay registration, adds the optical HUD above every other overlay.
 */
package org.zenmerio.rvp.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.zenmerio.rvp.client.state.RVP_ClientHbmMissileState;
import org.zenmerio.rvp.client.state.RVP_ClientOpticalState;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteAmmoEntityState;
import org.zenmerio.rvp.network.S2CHbmMissileSnapshot;
import org.zenmerio.rvp.network.remotevisibility.RVP_RemoteAmmoEntityEndpoint;

/** Client setup: the client states join the packet endpoints that wait for a sink, once, and the
 * optical sight's HUD joins the overlays. */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RVP_ClientSetup {
    private RVP_ClientSetup() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Passed as method references, so each remote-ammo entity message goes straight to the
        // state's accept. Before setup has run, the endpoint has no handler from here.
        RVP_RemoteAmmoEntityEndpoint.install(RVP_ClientRemoteAmmoEntityState::accept);
        S2CHbmMissileSnapshot.install(RVP_ClientHbmMissileState::accept);
    }

    /** The optical weapon's detection boxes, lock frame and snapshot over the scope or missile view. */
    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        // Only the graphics are passed on to the renderer. Width, height and partial tick are
        // ignored.
        event.registerAboveAll("rvp_optical", (gui, graphics, partialTick, width, height) -> RVP_ClientOpticalState.render(graphics));
    }
}
