/*
 * Removes terrain fog on the client while remote vehicle rendering is enabled. onRenderFog
 * collects the camera entity's effect state, the configured fog mode and whether Distant Horizons
 * rendering is on. It passes these to shouldRemoveTerrainFog, which depends only on its arguments.
 * When that returns true, the handler pushes the near plane out and cancels the event.
 */
package org.zenmerio.rvp.client.render.remotevisibility;

import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.compat.distanthorizons.RVP_DistantHorizonsCompatBootstrap;
import org.zenmerio.rvp.config.RVP_CommonConfig;

/**
 * Removes terrain fog when remote vehicle rendering is enabled and the
 * configured terrain fog mode allows it.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_RemoteVehicleTerrainFogHandler {

    private RVP_RemoteVehicleTerrainFogHandler() {
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        Entity cameraEntity = event.getCamera().m_90592_();
        // A camera entity that is not living never counts as restricted. A living one is
        // restricted if it has either of the two checked effects.
        boolean restrictedByEffect = false;

        if (cameraEntity instanceof LivingEntity livingEntity) {
            restrictedByEffect = livingEntity.m_21023_(MobEffects.f_19610_)
                    || livingEntity.m_21023_(MobEffects.f_216964_);
        }

        RVP_CommonConfig.TerrainFogMode removalMode = RVP_CommonConfig.getRemoteVehicleTerrainFogMode();
        boolean shouldRemove = shouldRemoveTerrainFog(
                RVP_CommonConfig.isRemoteVehicleRenderingEnabled(),
                removalMode,
                RVP_DistantHorizonsCompatBootstrap.isDhRenderingEnabled(),
                event.getMode(),
                event.getType(),
                restrictedByEffect);

        if (!shouldRemove) {
            return;
        }

        // Forge applies the changed fog distance only when the event is canceled, so both calls
        // are needed.
        event.setNearPlaneDistance(Float.MAX_VALUE);
        event.setCanceled(true);
    }

    static boolean shouldRemoveTerrainFog(boolean remoteRenderingEnabled,
                                          RVP_CommonConfig.TerrainFogMode removalMode,
                                          boolean dhRenderingEnabled,
                                          FogRenderer.FogMode fogMode,
                                          FogType fogType,
                                          boolean restrictedByEffect) {
        // The checks run in a fixed order: rendering enabled, then the mode setting, then the fog
        // kind and effects.
        if (!remoteRenderingEnabled) {
            return false;
        }

        // && binds tighter than ||. ALWAYS allows removal whatever the Distant Horizons state is,
        // DH_ENABLED allows it only while Distant Horizons rendering is on, and any other mode
        // keeps the fog.
        boolean modeAllowsRemoval = removalMode == RVP_CommonConfig.TerrainFogMode.ALWAYS
                || removalMode == RVP_CommonConfig.TerrainFogMode.DH_ENABLED && dhRenderingEnabled;
        if (!modeAllowsRemoval) {
            return false;
        }

        // Only terrain fog with FogType.NONE and no restricting effect is removed. For example,
        // FOG_SKY or any other FogType keeps the fog.
        return fogMode == FogRenderer.FogMode.FOG_TERRAIN
                && fogType == FogType.NONE
                && !restrictedByEffect;
    }
}
