/*
 * Checks that every config file is on disk once the host has started, and that edited TOML values
 * are read back, with values outside their range clamped. The test edits the default text by exact
 * string replacement, reloads through ConfigTracker for the COMMON type and reads the static
 * accessors. A finally block writes the defaults back and reloads again, so tests that share the
 * host still see the default values.
 */
package org.zenmerio.rvp.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

import standin.StandInHost;

class RVP_ConfigFilesTest {
    @Test
    void everyConfigIsWrittenAtStartAndEditedValuesAreReadBack() throws Exception {
        StandInHost host = StandInHost.get();
        Path dir = FMLPaths.CONFIGDIR.get();
        for (String file : new String[] {"ywzj_rvp-hitl-remote.toml", "ywzj_rvp-common.toml", "ywzj_rvp-client.toml",
                "ywzj_rvp-lighting-client.toml"}) {
            assertTrue(Files.exists(dir.resolve(file)), file);
        }
        // The server config is not in the config directory; it sits under the world's serverconfig
        // folder.
        assertTrue(Files.readString(host.server().worldDirectory().toPath().resolve("serverconfig/ywzj_rvp-server.toml"))
                .contains("hitlTvBreakLockTargetSpeedKph"));
        Path hitl = dir.resolve("ywzj_rvp-hitl-remote.toml");
        Path common = dir.resolve("ywzj_rvp-common.toml");
        String hitlDefaults = Files.readString(hitl);
        String commonDefaults = Files.readString(common);
        // Each replace only matches the exact default line. If a default or its formatting
        // changes, the edit does nothing and the assertions below fail rather than the write.
        try {
            // An edited value is read back; one out of its range is clamped into it.
            Files.writeString(hitl, hitlDefaults.replace("max_radius_chunks = 32", "max_radius_chunks = 8")
                    .replace("max_sessions = 1", "max_sessions = 99"));
            Files.writeString(common, commonDefaults.replace("remoteVehicleVisibilityMode = \"TRACKED\"", "remoteVehicleVisibilityMode = \"OFF\"")
                    .replace("opticalSightAccelerationSeconds = 0.1", "opticalSightAccelerationSeconds = 2.5"));
            // Only the COMMON type is reloaded, yet the hitl-remote value changes as well, so both
            // files are loaded under that type.
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, dir);
            assertEquals(8, RVP_HitlRemoteConfig.radius());
            // The requested 99 sessions is clamped to the upper bound of 16.
            assertEquals(16, RVP_HitlRemoteConfig.sessions());
            assertEquals(RVP_CommonConfig.VisibilityMode.OFF, RVP_CommonConfig.getRemoteVehicleVisibilityMode());
            // The most S2COpticalSightState.decode accepts, so the sight's state still reaches the client.
            assertEquals(2.0, RVP_CommonConfig.opticalSightAccelerationSeconds());
        } finally {
            Files.writeString(hitl, hitlDefaults);
            Files.writeString(common, commonDefaults);
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, dir);
        }
        // After the restore and reload, the radius is back at its default of 32.
        assertEquals(32, RVP_HitlRemoteConfig.radius());
    }
}
