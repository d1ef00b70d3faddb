/*
 * Checks the laser-blind overlay by capturing the fills it makes during one GUI render event.
 * Blinding through RVP_ClientLaserBlindState makes the next frame a single white rectangle over
 * the whole GUI. A logout network event clears it, even though most of the duration is left.
 */
package org.zenmerio.rvp.client.laser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.state.RVP_ClientLaserBlindState;
import standin.StandInHost;

/** The laser blind: a white screen while blinded, gone on logout. */
class RVP_LaserBlindOverlayTest {
    /**
     * A GuiGraphics subclass that records each fill call as [x0, y0, x1, y1, colour] instead of
     * drawing. One RenderGuiEvent.Post at partial tick 1 then returns exactly what the overlay
     * drew in that frame.
     */
    private static List<List<Integer>> frame() {
        List<List<Integer>> fills = new ArrayList<>();
        GuiGraphics graphics = new GuiGraphics(Minecraft.m_91087_(), MultiBufferSource.m_109898_(new BufferBuilder(256))) {
            @Override
            public void m_285944_(RenderType type, int x0, int y0, int x1, int y1, int color) {
                fills.add(List.of(x0, y0, x1, y1, color));
            }
        };
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, 1.0F));
        return fills;
    }

    @Test
    void aBlindedPlayerSeesTheWholeScreenWhiteUntilLoggingOut() {
        // Getting the host sets up the client before the first frame; without a blind that frame
        // must be empty.
        StandInHost.get();
        assertTrue(frame().isEmpty());
        // A duration of 60_000 leaves far more than 30% remaining at the next frame, so the
        // overlay is at full alpha.
        RVP_ClientLaserBlindState.blind(60_000L);
        // Full strength (alpha 235) until 30% of the time is left, over the 427x240 GUI.
        assertEquals(List.of(List.of(0, 0, 427, 240, (235 << 24) | 0xFFFFFF)), frame());
        // The logout event alone clears the blind, well before its duration ends.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertTrue(frame().isEmpty());
    }
}
