/*
 * Draws each hit held by RVP_DamageNumberState as a "-N" label at its world position projected to
 * the screen, drifting up and sideways for up to 1100 ms. Size and colour step up at the same
 * damage thresholds (30 and 100) in the scale choice and colorOf.
 */
package org.zenmerio.rvp.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.zenmerio.rvp.client.state.RVP_DamageNumberState;
import org.zenmerio.vehicle.util.VectorUtil;

/**
 * Floating damage numbers ("-46") drawn at the hit positions held by
 * {@link RVP_DamageNumberState}. Larger hits are drawn bigger and in warmer colours.
 */
public class RVP_DamageNumberOverlay implements IGuiOverlay {
    /**
     * Colours carry a full 0xFF alpha byte; each one pairs with a text scale in render: below 30
     * uses 1.0, 30 to 100 uses 1.1, 100 and above uses 1.25.
     */
    private static final int COLOR_NORMAL = 0xFFFFFFFF;
    private static final int COLOR_HEAVY = 0xFFFFC24A;
    private static final int COLOR_LETHAL = 0xFFFF5A4A;

    @Override
    public void render(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight) {
        List<RVP_DamageNumberState.Entry> entries = RVP_DamageNumberState.entries();
        if (entries.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        RVP_DamageNumberState.prune(now);

        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        PoseStack poseStack = guiGraphics.m_280168_();
        for (RVP_DamageNumberState.Entry entry : entries) {
            // Age is counted in units of 1100 ms, so 550 ms gives 0.5, and an entry is skipped
            // from 1100 ms on, whatever prune removed.
            float ageSeconds = (now - entry.bornMs()) / 1100.0f;
            if (ageSeconds >= 1.0f) {
                continue;
            }
            // Drift sideways and upward from the hit position, fading out over time.
            Vec3 world = entry.pos().m_82520_(entry.drift() * 0.35 * ageSeconds, 0.9 * ageSeconds, 0.0);
            Vec3 screen = VectorUtil.worldToScreen(world);
            if (screen == null || screen.f_82481_ < 0.0) {
                continue;
            }
            // The amount is rounded before printing, so 45.6 becomes "-46" and 45.4 becomes "-45".
            String text = "-" + Math.round(entry.amount());
            int width = font.m_92895_(text);
            // Fade stays at 1 until age 0.6 and then falls linearly to 0 at age 1.0; an age of 0.8
            // gives 1 - 0.2 / 0.4 = 0.5.
            float fade = ageSeconds < 0.6f ? 1.0f : 1.0f - ((ageSeconds - 0.6f) / 0.4f);
            int alpha = (int) (Mth.m_14036_(fade, 0.0f, 1.0f) * 255.0f) << 24;
            // An amount of 45 picks 1.1 here and COLOR_HEAVY in colorOf; 120 picks 1.25 and
            // COLOR_LETHAL.
            float scale = entry.amount() >= 100.0f ? 1.25f : entry.amount() >= 30.0f ? 1.1f : 1.0f;
            poseStack.m_85836_();
            // Scaling after the translation grows the text around the projected point, and the
            // -width / 2 offset keeps it centred there at every scale.
            poseStack.m_85837_(screen.f_82479_, screen.f_82480_, 0.0);
            poseStack.m_85841_(scale, scale, 1.0f);
            guiGraphics.m_280056_(font, text, -width / 2, 0, alpha | colorOf(entry.amount()), true);
            // Popping restores the pose, so one entry's translation and scale never carry over to
            // the next.
            poseStack.m_85849_();
        }
    }

    private static int colorOf(float amount) {
        if (amount >= 100.0f) {
            return COLOR_LETHAL;
        }
        if (amount >= 30.0f) {
            return COLOR_HEAVY;
        }
        return COLOR_NORMAL;
    }
}
