/*
 * Hooks the Forge Pre and Post events around every GUI overlay. In Pre, the fixed-wing flight HUD
 * and the countermeasure HUD are cancelled while the EODAS window is drawn; the radar overlay, and
 * the fake RWR overlay while the ECM lock holds, trigger RVP_EodasRenderer.captureBeforeHud. When
 * that capture succeeds, the overlay is remembered, and Post calls restoreAfterHud only for that
 * same overlay, so each capture is followed by one restore. drawRadarLabel skips labels whose
 * screen box meets the EODAS window.
 */
package org.zenmerio.rvp.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.shader.RVP_EodasRenderer;
import org.zenmerio.rvp.client.shader.RVP_EodasViewport;
import org.zenmerio.rvp.client.state.RVP_ClientEcmVictimState;

/** Hides or masks HUD overlays that would overlap the EODAS window. */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_EodasHudMask {
    private static final ResourceLocation FLIGHT_OVERLAY =
            new ResourceLocation("ywzj_vehicle", "vehicle_fixed_wing");
    private static final ResourceLocation COUNTERMEASURES = RVP_MOD.modLocation("rvp_countermeasure_hud");
    /**
     * Shared between the Pre and Post handlers; it is non-null only between a successful capture
     * and the matching Post event.
     */
    private static NamedGuiOverlay capturedOverlay;

    private RVP_EodasHudMask() {
    }

    /**
     * LOWEST makes this Pre handler run after higher-priority Pre listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforeOverlay(RenderGuiOverlayEvent.Pre event) {
        // Cleared first so a capture from an earlier overlay can never match a later Post event.
        capturedOverlay = null;
        var overlay = event.getOverlay();
        if (FLIGHT_OVERLAY.equals(overlay.id()) || COUNTERMEASURES.equals(overlay.id())) {
            // The EODAS sight replaces the ordinary flight and countermeasure HUDs.
            if (RVP_EodasRenderer.windowDrawn()) {
                event.setCanceled(true);
            }
            // Returning here, cancelled or not, means these two HUDs are never masked.
            return;
        }

        if (needsMask(overlay.id()) && RVP_EodasRenderer.captureBeforeHud(event.getGuiGraphics())) {
            capturedOverlay = overlay;
        }
    }

    /**
     * HIGHEST makes the restore run before other Post listeners for the same overlay.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void afterOverlay(RenderGuiOverlayEvent.Post event) {
        // Identity comparison: Post events for other overlays, or arriving when nothing was
        // captured, leave the renderer untouched.
        if (capturedOverlay != event.getOverlay()) {
            return;
        }
        // Cleared before restoring, so a second Post for the same overlay does not restore twice.
        capturedOverlay = null;
        RVP_EodasRenderer.restoreAfterHud(event.getGuiGraphics());
    }

    private static boolean needsMask(ResourceLocation id) {
        // Ids outside the "ywzj_rvp" namespace are never masked.
        if (!"ywzj_rvp".equals(id.m_135827_())) {
            return false;
        }
        return switch (id.m_135815_()) {
            case "rvp_radar" -> true;
            // The fake threat warner is masked only while the ECM lock is active.
            case "rvp_ecm_fake_rwr" -> RVP_ClientEcmVictimState.isLocked();
            default -> false;
        };
    }

    static void drawRadarLabel(GuiGraphics graphics, Font font, String text, int centerX, int y, int color) {
        // The label is centred on centerX in GUI units.
        int x = centerX - font.m_92895_(text) / 2;
        // Labels that would overlap the EODAS window are skipped.
        if (RVP_EodasRenderer.windowDrawn()) {
            var target = Minecraft.m_91087_().m_91385_();
            var viewport = RVP_EodasViewport.forSize(target.f_83915_, target.f_83916_);
            var pose = graphics.m_280168_().m_85850_().m_252922_();
            // These ratios turn GUI units into framebuffer pixels; a 1920-pixel-wide target with a
            // GUI width of 960 gives 2.
            float scaleX = target.f_83915_ / (float) graphics.m_280182_();
            float scaleY = target.f_83916_ / (float) graphics.m_280206_();
            // Only the pose's translation and diagonal scale terms are applied. With an identity
            // pose, x = 100 and scaleX = 2, left is 200 pixels; the box spans the text width plus
            // 1 and the line height plus 1.
            float left = (pose.m30() + pose.m00() * x) * scaleX;
            float top = (pose.m31() + pose.m11() * y) * scaleY;
            float right = left + pose.m00() * (font.m_92895_(text) + 1) * scaleX;
            if (viewport.intersects(left, top, right, top + pose.m11() * (font.f_92710_ + 1) * scaleY)) {
                return;
            }
        }
        graphics.m_280056_(font, text, x, y, color, true);
    }
}
