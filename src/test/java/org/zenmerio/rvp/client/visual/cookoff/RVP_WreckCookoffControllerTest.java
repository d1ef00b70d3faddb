/*
 * Feeds S2CWreckDestructionState packets to RVP_WreckCookoffController for a wreck entity on the
 * client and checks what follows. A reported cook-off vents flame and spark particles and makes
 * suppressesBurning true until the reported ticks run out. A wreck flagged for water bubbles vents
 * nothing and suppresses nothing, and a packet with false and 0 ends a cook-off early. Each test
 * clears the controller and the particles first, and removes its wreck at the end.
 */
package org.zenmerio.rvp.client.visual.cookoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.particle.RVP_RocketFlameParticle;
import org.zenmerio.rvp.client.particle.RVP_WreckSparkParticle;
import org.zenmerio.rvp.network.S2CWreckDestructionState;

import standin.StandInHost;
import standin.StandInVehicle;

class RVP_WreckCookoffControllerTest {
    private static long count(Class<?> type) {
        return Minecraft.m_91087_().f_91061_.getParticles().values().stream().flatMap(queue -> queue.stream())
                .filter(type::isInstance).count();
    }

    @Test
    void aReportedCookOffVentsFlamesAndSparksHoldsBackTheVehiclesBurningAndEnds() {
        StandInHost host = StandInHost.get();
        StandInVehicle wreck = new StandInVehicle(StandInVehicle.TYPE, Minecraft.m_91087_().f_91073_);
        wreck.m_146884_(new Vec3(8.0D, -60.0D, 8.0D));
        Minecraft.m_91087_().f_91073_.m_7967_(wreck);
        RVP_WreckCookoffController.clear();
        Minecraft.m_91087_().f_91061_.getParticles().clear();
        // The packet marks the cook-off on with 40 ticks, so suppression begins at once.
        RVP_WreckCookoffController.accept(new S2CWreckDestructionState(wreck.m_19879_(), true, 40));
        assertTrue(RVP_WreckCookoffController.suppressesBurning(wreck));
        host.tick(20);
        assertTrue(count(RVP_RocketFlameParticle.class) > 0 && count(RVP_WreckSparkParticle.class) > 0);
        host.tick(20);
        // 40 ticks have passed in all, matching the reported length.
        assertFalse(RVP_WreckCookoffController.suppressesBurning(wreck), "over after the reported 40 ticks");
        Minecraft.m_91087_().f_91073_.removeEntity(wreck);
    }

    @Test
    void anUnderwaterWreckKeepsItsBubblesAndVentsNothingAndTheServerCanEndACookOff() {
        StandInHost host = StandInHost.get();
        StandInVehicle wreck = new StandInVehicle(StandInVehicle.TYPE, Minecraft.m_91087_().f_91073_);
        Minecraft.m_91087_().f_91073_.m_7967_(wreck);
        RVP_WreckCookoffController.clear();
        Minecraft.m_91087_().f_91061_.getParticles().clear();
        RVP_WreckCookoffController.accept(new S2CWreckDestructionState(wreck.m_19879_(), true, 200));
        // Called after the cook-off is reported; 200 ticks were sent, yet after 10 ticks nothing
        // is suppressed and no flame is added.
        RVP_WreckCookoffController.preserveWaterBubbles(wreck);
        host.tick(10);
        assertFalse(RVP_WreckCookoffController.suppressesBurning(wreck));
        assertEquals(0, count(RVP_RocketFlameParticle.class));
        // The false, 0 packet ends the cook-off; describe() is then checked against a fixed prefix
        // that includes 0.
        RVP_WreckCookoffController.accept(new S2CWreckDestructionState(wreck.m_19879_(), false, 0));
        assertTrue(RVP_WreckCookoffController.describe().startsWith("殉燃中 0 辆"));
        // With no ground vehicle at the crosshair the preview throws IllegalStateException and
        // shows nothing.
        assertThrows(IllegalStateException.class, RVP_WreckCookoffController::previewAtCrosshair, "no ground vehicle at the crosshair");
        Minecraft.m_91087_().f_91073_.removeEntity(wreck);
    }
}
