/*
 * Draws a white full-screen flash over the GUI while the client laser-blind state reports time
 * left, and clears that state when the player logs out. The flash holds at full strength until 30%
 * of the total time is left, then fades linearly to nothing.
 */
package org.zenmerio.rvp.client.laser;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.performance.RVP_RenderPerformance;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformanceRecorder;
import org.zenmerio.rvp.client.performance.RVP_RenderStage;
import org.zenmerio.rvp.client.state.RVP_ClientLaserBlindState;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_LaserBlindOverlay {
    private static final float FADE_RATIO = 0.3F;
    private static final int MAX_ALPHA = 235;

    private RVP_LaserBlindOverlay() {}

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        RVP_ClientLaserBlindState.clear();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        long remaining = RVP_ClientLaserBlindState.remainingMs();
        long total = RVP_ClientLaserBlindState.totalMs();
        // Skipping a non-positive total also keeps the ratio below from dividing by zero.
        if (remaining <= 0L || total <= 0L) {
            return;
        }

        float remainRatio = Math.min(1.0F, (float)remaining / total);
        // For example, 150 ms left of 1000 gives a ratio of 0.15, which is half of FADE_RATIO, so
        // alpha is (int)(235 * 0.5) = 117.
        int alpha = remainRatio >= FADE_RATIO ? MAX_ALPHA : (int)(MAX_ALPHA * (remainRatio / FADE_RATIO));
        if (alpha <= 0) {
            return;
        }

        GuiGraphics guiGraphics = event.getGuiGraphics();
        try (RVP_RenderPerformanceRecorder.Scope performance = RVP_RenderPerformance.gui(RVP_RenderStage.LASER_BLIND, guiGraphics)) {
            RVP_RenderPerformance.guiQuad(guiGraphics, guiGraphics.m_280182_(), guiGraphics.m_280206_());
            // Alpha goes in the top byte over white RGB, so an alpha of 117 gives the colour
            // 0x75FFFFFF.
            guiGraphics.m_285944_(RenderType.m_285907_(), 0, 0, guiGraphics.m_280182_(), guiGraphics.m_280206_(), (alpha << 24) | 0x00FFFFFF);
        }
    }
}
