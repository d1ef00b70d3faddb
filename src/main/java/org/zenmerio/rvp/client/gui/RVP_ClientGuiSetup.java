/*
 * Registers this mod's client HUD overlays and its cockpit-screen reload listener on the Forge mod
 * bus, on the client side only. Each overlay is either an IGuiOverlay instance or a lambda that
 * adapts a static render method. Forge then draws them every frame in the order set here.
 */
package org.zenmerio.rvp.client.gui;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.cockpit.RVP_CockpitScreenManager;

/**
 * Client start on the mod bus: the HUD overlays, in draw order (ids in this mod's namespace), and
 * the cockpit screens' reload listener, which Forge only takes on the mod bus.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RVP_ClientGuiSetup {
    private RVP_ClientGuiSetup() {
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        // The video-loss snow covers the view, so every other HUD piece is drawn over it.
        event.registerBelowAll("rvp_hitl_video", new RVP_HitlVideoBackgroundOverlay());
        // Each registerAboveAll lands over the ones registered before it, so the list runs bottom
        // to top: damage numbers are drawn first and EODAS last, over all the others.
        event.registerAboveAll("rvp_damage_numbers", new RVP_DamageNumberOverlay());
        event.registerAboveAll("rvp_rocket_ccip", new RVP_RocketCcipOverlay());
        event.registerAboveAll("rvp_charge_bar", new RVP_ChargeBarOverlay());
        // The SACLOS overlay needs only the graphics context, so the lambda drops the other
        // arguments.
        event.registerAboveAll("rvp_saclos", (gui, graphics, partialTick, width, height) -> RVP_SaclosOverlay.render(graphics));
        event.registerAboveAll("rvp_radar", new RVP_RadarOverlay());
        event.registerAboveAll("rvp_mini_artillery_map", new RVP_MiniArtilleryMapOverlay());
        event.registerAboveAll("rvp_right_info", RVP_RightInfoStackOverlay.create());
        event.registerAboveAll("rvp_hit_indicator", new RVP_HitIndicatorOverlay());
        event.registerAboveAll("rvp_action_hud", new RVP_VehicleActionHudOverlay());
        event.registerAboveAll("rvp_eodas", new RVP_EodasOverlay());
    }

    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // Hands the event to the cockpit screen manager, which adds the cockpit screens' listener
        // itself.
        RVP_CockpitScreenManager.onRegisterClientReloadListeners(event);
    }
}
