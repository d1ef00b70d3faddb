/*
 * Counts particles of one class across the client particle engine to check the timing of three
 * smoke sources: wreck smoke from a destroyed vehicle, a crosshair preview of it, and delayed
 * muzzle smoke after a large gun fires. Each test clears the particle engine first so counts start
 * at zero, and stops any previews or emitters other tests left running.
 */
package org.zenmerio.rvp.client.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.particle.RVP_MchrSmokeParticle;
import org.zenmerio.rvp.client.particle.RVP_NearSmokeParticle;
import org.zenmerio.rvp.client.particle.RVP_WreckSmokeParticle;
import org.zenmerio.rvp.client.visual.vehicle.RVP_DelayedMuzzleSmokeEmitter;
import org.zenmerio.rvp.client.visual.vehicle.RVP_MuzzleSmokeEmitter;

import standin.StandInHost;
import standin.StandInVehicle;

class RVP_SmokeEmittersTest {
    /**
     * Walks every queue in the particle map, so a particle counts once whichever queue holds it.
     */
    private static long count(Class<?> type) {
        return Minecraft.m_91087_().f_91061_.getParticles().values().stream().flatMap(queue -> queue.stream())
                .filter(type::isInstance).count();
    }

    @Test
    void aDestroyedVehicleSmokesAColumnEveryEmitPeriodAndShortPuffsAroundIt() {
        StandInHost host = StandInHost.get();
        StandInVehicle wreck = new StandInVehicle(StandInVehicle.TYPE, Minecraft.m_91087_().f_91073_);
        // Put at y -60, 20 blocks along x, so it sits in the loaded test area.
        wreck.m_146884_(new Vec3(20.0D, -60.0D, 0.0D));
        Minecraft.m_91087_().f_91073_.m_7967_(wreck);
        // A preview left running elsewhere would add wreck smoke of its own, so it is stopped
        // before counting.
        RVP_WreckSmokeEmitter.stopPreview();
        Minecraft.m_91087_().f_91061_.getParticles().clear();
        host.tick(20);
        assertEquals(0, count(RVP_WreckSmokeParticle.class), "an intact vehicle does not smoke");
        // Over the next 20 ticks two 10-tick periods each add a core and an outer puff, giving 4,
        // and four 5-tick periods give at least 4 short puffs.
        wreck.setDestroyed();
        // The default periods: a core and an outer puff every 10 ticks, short puffs every 5.
        host.tick(20);
        assertEquals(4, count(RVP_WreckSmokeParticle.class));
        assertTrue(count(RVP_NearSmokeParticle.class) >= 4);
        // Removed so later tests do not count its smoke.
        Minecraft.m_91087_().f_91073_.removeEntity(wreck);
    }

    @Test
    void thePreviewSmokesWithoutAVehicleUntilStopped() {
        StandInHost host = StandInHost.get();
        Minecraft.m_91087_().f_91061_.getParticles().clear();
        // Starts the preview and returns a message; only that it holds the expected character is
        // checked.
        assertTrue(RVP_WreckSmokeEmitter.previewAtCrosshair(false).contains("长"));
        host.tick(20);
        assertEquals(4, count(RVP_WreckSmokeParticle.class));
        RVP_WreckSmokeEmitter.stopPreview();
        host.tick(20);
        // The count stays at 4: no new columns after stopping, while the earlier ones still count.
        assertEquals(4, count(RVP_WreckSmokeParticle.class));
    }

    @Test
    void aLargeGunsWhiteSmokeStartsAfterItsDelayAndStopsAfterItsEmissionTime() {
        StandInHost host = StandInHost.get();
        RVP_MuzzleSmokeEmitter.clearAll();
        Minecraft.m_91087_().f_91061_.getParticles().clear();
        // Starts a muzzle smoke at the player with 125 as its argument.
        RVP_DelayedMuzzleSmokeEmitter.previewAtPlayer(125.0F);
        // The default delay is 10 to 20 ticks, then 15 to 20 ticks of puffing.
        host.tick(10);
        // At 10 ticks nothing has appeared, so puffing begins only after the tenth tick.
        assertEquals(0, count(RVP_MchrSmokeParticle.class));
        // By tick 70 the longest delay (20) plus the longest emission (20) is well past, so all
        // puffs have been added.
        host.tick(60);
        long puffs = count(RVP_MchrSmokeParticle.class);
        assertTrue(puffs > 0);
        // Puffs fade as they age; none is added once the emission time is over.
        Minecraft.m_91087_().f_91061_.getParticles().clear();
        host.tick(20);
        assertEquals(0, count(RVP_MchrSmokeParticle.class), "the emission time (15 to 20 ticks) is over");
    }
}
