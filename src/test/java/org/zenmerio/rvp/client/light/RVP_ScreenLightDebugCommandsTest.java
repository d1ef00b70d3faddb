/*
 * Sends /rvplight commands through StandInHost and checks what they change in
 * RVP_ScreenLightManager, RVP_LightRuntimeTuning and RVP_SkyScatterTrace. The manager's INSTANCE
 * and the tuning overrides are static and shared by every test, so each test clears the lights or
 * resets the overrides it sets.
 */
package org.zenmerio.rvp.client.light;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.light.RVP_LightParameters;
import org.zenmerio.rvp.light.RVP_LightRuntimeTuning;

import standin.HostLog;
import standin.StandInHost;

class RVP_ScreenLightDebugCommandsTest {
    /**
     * The log is cleared before the command runs, so the returned lines are that command's output
     * alone.
     */
    private static List<String> run(String command) {
        HostLog.clear();
        StandInHost.get().command(command);
        return HostLog.lines();
    }

    @Test
    void previewAddsAnExplosionLightThatStatusCountsAndClearRemoves() {
        run("/rvplight clear");
        run("/rvplight preview 6");
        assertEquals(1, RVP_ScreenLightManager.INSTANCE.size());
        // The message supplier prints the whole log only when the assertion fails.
        assertTrue(run("/rvplight status").stream().anyMatch(line -> line.contains("tracked=1")), HostLog.lines()::toString);
        run("/rvplight clear");
        assertEquals(0, RVP_ScreenLightManager.INSTANCE.size());
    }

    @Test
    void setOverridesOneParameterOfOneGroupAndResetRestoresIt() {
        float initial = RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.explosion, RVP_LightRuntimeTuning.Parameter.radiusScale);
        List<String> lines = run("/rvplight set explosion radiusScale 2.5");
        assertTrue(lines.stream().anyMatch(line -> line.contains("explosion.radiusScale=2.5")), lines::toString);
        // Exactly one override is expected, so no earlier test may leave an override in place.
        assertEquals(1, RVP_LightRuntimeTuning.overrides().size());
        run("/rvplight reset explosion radiusScale");
        assertEquals(initial, RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.explosion, RVP_LightRuntimeTuning.Parameter.radiusScale));
        // A value this large is rejected, and the error shows as a line starting with "[error]".
        assertTrue(run("/rvplight set explosion radiusScale 99999").stream().anyMatch(line -> line.startsWith("[error]")));
    }

    @Test
    void aCoreScaleOfZeroKeepsTheExplosionCoreAndItsGlowAtTheirReferenceRadius() {
        run("/rvplight clear");
        run("/rvplight set explosion coreHaloScale 0");
        // Base radius 24 is twice the reference, so the core is 1.6 and the glow keeps 10.
        run("/rvplight preview 24");
        assertEquals(10.0F, emission().haloRadius(), 1.0E-4F);
        run("/rvplight set explosion coreRadiusScale 0");
        // With coreRadiusScale also 0, the core drops from 1.6 to 0.8, half as much, matching a
        // base radius at the reference of 12.
        assertEquals(0.8F, emission().coreRadius(), 1.0E-4F);
        // Reset with no arguments drops every override, and the clear removes the preview, so
        // later tests start from defaults.
        run("/rvplight reset");
        run("/rvplight clear");
    }

    /**
     * Takes the first entry collectVisible returns, with a filter that accepts every light; this
     * relies on the preview being the only tracked light, which the clear before it ensures.
     */
    private static RVP_LightParameters.EngineEmission emission() {
        return RVP_ScreenLightManager.INSTANCE.collectVisible(Minecraft.m_91087_().f_91074_.m_20182_(), 0.0F, 256.0D, 8,
                light -> true).get(0).emission();
    }

    @Test
    void skyDebugWritesTheScatterLogWhileOn() throws Exception {
        run("/rvplight skydebug on");
        assertTrue(RVP_SkyScatterTrace.enabled());
        // The path is read while tracing is on, before the off command runs.
        String path = RVP_SkyScatterTrace.path();
        run("/rvplight skydebug off");
        // The file must hold the given text once tracing has been turned off.
        assertTrue(Files.readString(java.nio.file.Path.of(path)).contains("会话结束"));
    }
}
