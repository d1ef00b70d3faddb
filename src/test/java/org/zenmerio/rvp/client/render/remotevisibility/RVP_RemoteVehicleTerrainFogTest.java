/*
 * Checks when terrain fog is cancelled for remote vehicles by posting RenderFog events on the
 * Forge bus, with near 96 and far 128, and reading the result. The fog mode and the remote
 * rendering switch are changed by rewriting the common config file and reloading it through
 * ConfigTracker. The file's original text is always written back and reloaded in finally, so later
 * tests see the defaults.
 */
package org.zenmerio.rvp.client.render.remotevisibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

import standin.StandInHost;

class RVP_RemoteVehicleTerrainFogTest {
    /**
     * Posts a terrain fog event of the given type, which a handler may cancel and whose planes it
     * may move.
     */
    private static ViewportEvent.RenderFog fog(FogType type) {
        ViewportEvent.RenderFog event = new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, type,
                Minecraft.m_91087_().f_91063_.m_109153_(), 0.0F, 96.0F, 128.0F);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /**
     * Writes the saved text with one setting replaced, then reloads the COMMON configs from the
     * config directory. Each call starts from the text it is given, so the last change must pass
     * in text that already carries the first.
     */
    private static void common(String defaults, String from, String to) throws Exception {
        Path dir = FMLPaths.CONFIGDIR.get();
        Files.writeString(dir.resolve("ywzj_rvp-common.toml"), defaults.replace(from, to));
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, dir);
    }

    @Test
    void terrainFogIsLiftedOnlyWhenTheModeAllowsItAndNothingRestrictsTheView() throws Exception {
        StandInHost host = StandInHost.get();
        host.tick(1);
        Path file = FMLPaths.CONFIGDIR.get().resolve("ywzj_rvp-common.toml");
        String defaults = Files.readString(file);
        try {
            // Default DH_ENABLED without Distant Horizons: the fog stays.
            assertFalse(fog(FogType.NONE).isCanceled());
            // 96 is the near distance the event was posted with, so the planes were left
            // untouched.
            assertEquals(96.0F, fog(FogType.NONE).getNearPlaneDistance());
            common(defaults, "remoteVehicleTerrainFogMode = \"DH_ENABLED\"", "remoteVehicleTerrainFogMode = \"ALWAYS\"");
            ViewportEvent.RenderFog lifted = fog(FogType.NONE);
            assertTrue(lifted.isCanceled());
            // A lifted fog also moves the near plane to Float.MAX_VALUE.
            assertEquals(Float.MAX_VALUE, lifted.getNearPlaneDistance());
            // Water fog and a blinded camera keep their fog.
            assertFalse(fog(FogType.WATER).isCanceled());
            LivingEntity camera = (LivingEntity) Minecraft.m_91087_().f_91063_.m_109153_().m_90592_();
            // The effect is set for one check and cleared again, so the camera is back to normal
            // for the last case.
            camera.setEffect(MobEffects.f_19610_, true);
            assertFalse(fog(FogType.NONE).isCanceled());
            camera.setEffect(MobEffects.f_19610_, false);
            // Remote rendering off: the fog stays even in ALWAYS.
            common(defaults.replace("remoteVehicleTerrainFogMode = \"DH_ENABLED\"", "remoteVehicleTerrainFogMode = \"ALWAYS\""),
                    "remoteVehicleRendering = true", "remoteVehicleRendering = false");
            assertFalse(fog(FogType.NONE).isCanceled());
        } finally {
            // Restores the original text and reloads, even when an assertion has failed.
            Files.writeString(file, defaults);
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        }
    }
}
