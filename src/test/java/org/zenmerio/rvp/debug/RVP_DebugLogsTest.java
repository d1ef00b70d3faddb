/*
 * Checks that debug output is appended to its log file only when enabled. Explosion lines need
 * RVP_DebugFlags.EXPLOSION on, and the shot dump writes one shot after each arm(). The log files
 * outlive single tests, so every check counts lines before and after a call and expects an exact
 * number of new lines rather than an exact file.
 */
package org.zenmerio.rvp.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.weapon.effects.RVP_ExplosionWallOcclusion;

import standin.StandInHost;

/** The explosion diagnostics log only while their flag is on; the shot dump logs one shot per arming. */
class RVP_DebugLogsTest {
    /**
     * A log that does not exist yet counts as empty, so the first run starts from 0.
     */
    static List<String> lines(Path path) throws IOException {
        return Files.exists(path) ? Files.readAllLines(path) : List.of();
    }

    @Test
    void wallOcclusionIsLoggedOnlyWhileTheExplosionFlagIsOn() throws IOException {
        StandInHost host = StandInHost.get();
        ServerLevel level = host.server().m_129783_();
        Vec3 center = host.player().m_20182_().m_82520_(2.0D, 1.0D, 0.0D);
        int before = lines(RVP_ExplosionDebug.logPath()).size();
        // With the flag off, the snapshot must not add a line.
        RVP_ExplosionWallOcclusion.snapshot(level, center, 8.0D);
        assertEquals(before, lines(RVP_ExplosionDebug.logPath()).size());
        RVP_DebugFlags.EXPLOSION.setEnabled(true);
        try {
            host.tick(1);
            RVP_ExplosionWallOcclusion.snapshot(level, center, 8.0D);
            // Logs target 7 with damage going from 10.0 to 5.0, which the last assertion finds as
            // text.
            RVP_ExplosionDebug.proximityAttenuation(7, 10.0F, 5.0F, 0.5F);
        } finally {
            // The flag is switched off in finally, so other tests do not write explosion lines.
            RVP_DebugFlags.EXPLOSION.setEnabled(false);
        }
        List<String> after = lines(RVP_ExplosionDebug.logPath());
        // Exactly two new lines, one from each call made while the flag was on.
        assertEquals(before + 2, after.size());
        assertTrue(after.get(before).contains("wall center=") && after.get(before).contains("r=8.0"));
        assertTrue(after.get(before + 1).contains("proximity target=7 damage 10.0 -> 5.0"));
    }

    @Test
    void anArmedShotDumpWritesTheNextShotOnly() throws IOException {
        Path log = FMLPaths.GAMEDIR.get().resolve("logs").resolve("rvp_shotdump.log");
        // The game makes its logs folder at start.
        Files.createDirectories(log.getParent());
        int before = lines(log).size();
        Vec3 muzzle = new Vec3(1.0D, 2.0D, 3.0D);
        // Before arm(), capture writes nothing.
        RVP_ShotDumpDiag.capture("rvp:gun", "MACHINEGUN", muzzle, muzzle, new Vec3(0.0D, 0.0D, 5.0D), 0.0F, 0.0F, null);
        assertEquals(before, lines(log).size());
        RVP_ShotDumpDiag.arm();
        // The first capture after arm() is written. The second one is not, because the arming was
        // used up.
        RVP_ShotDumpDiag.capture("rvp:gun", "MACHINEGUN", muzzle, muzzle, new Vec3(0.0D, 0.0D, 5.0D), 0.0F, 0.0F, null);
        RVP_ShotDumpDiag.capture("rvp:gun", "MACHINEGUN", muzzle, muzzle, new Vec3(0.0D, 0.0D, 5.0D), 0.0F, 0.0F, null);
        List<String> after = lines(log);
        assertEquals(before + 1, after.size());
        // The velocity (0, 0, 5) is logged as the unit direction (0, 0, 1), and the disguise field
        // appears even when the last argument is null.
        assertTrue(after.get(before).contains("weapon=rvp:gun") && after.get(before).contains("dir=(0.000, 0.000, 1.000)")
                && after.get(before).contains("disguise="));
    }
}
