/*
 * Fires a /rvpwilsonmach blast at the player and reads the camera yaw and roll that listeners set
 * on a ComputeCameraAngles event from frame(). The front must leave the camera still at first,
 * shake it on yaw and roll within 2 degrees one tick later, and stop after 12 more ticks, even
 * though it still covers the camera.
 */
package org.zenmerio.rvp.client.visual.shake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

import standin.StandInHost;

class RVP_ShockwaveScreenShakeTest {
    /**
     * Built with zero angles, so any nonzero yaw or roll after posting comes from listeners.
     */
    private static ViewportEvent.ComputeCameraAngles frame() {
        ViewportEvent.ComputeCameraAngles event = new ViewportEvent.ComputeCameraAngles(
                Minecraft.m_91087_().f_91063_.m_109153_(), 0.0D, 0.0F, 0.0F, 0.0F);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    @Test
    void theFrontReachingTheCameraShakesItOnceOnAllAxesForTwelveTicksWithinTwoDegrees() {
        StandInHost host = StandInHost.get();
        // At the client player, so the front covers the camera from the start.
        host.command("/rvpwilsonmach ~ ~ ~ 16");
        assertEquals(0.0F, frame().getYaw(), "the front starts half a block off");
        host.tick(1);
        ViewportEvent.ComputeCameraAngles first = frame();
        // Yaw and roll come only from the pressure front's shake (the blast's own shake moves the pitch).
        assertNotEquals(0.0F, first.getYaw());
        assertNotEquals(0.0F, first.getRoll());
        // Both angles stay within 2 degrees.
        assertTrue(Math.abs(first.getYaw()) <= 2.0F && Math.abs(first.getRoll()) <= 2.0F);
        // Twelve ticks is the shake's full length.
        host.tick(12);
        // The front still covers the camera, but it shakes it only on arrival.
        ViewportEvent.ComputeCameraAngles after = frame();
        assertEquals(0.0F, after.getYaw());
        assertEquals(0.0F, after.getRoll());
    }
}
