/*
 * Lays out labelled values at fixed fractions of the GUI size, with altitude and zoom on the left,
 * video/control and tracking/turn rate on the right, and range and time of flight centred below.
 * Each value is drawn one font line plus 3 units under its label. Action hints are handed off to
 * the vehicle action overlay.
 */
package org.zenmerio.rvp.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Text readouts for altitude, zoom, video/control, tracking, range and time of flight.
 */
public final class RVP_HitlInstrumentRenderer {
    private RVP_HitlInstrumentRenderer() {}

    /**
     * Values that are NaN or infinite show as "--" and get no suffix. For example, 123.6 with
     * "%.0f" becomes "124 m".
     */
    private static String number(double value, String format, String suffix) {
        return Double.isFinite(value)
                ? String.format(Locale.ROOT, format, value) + suffix
                : "--";
    }

    public static void draw(
            GuiGraphics graphics, Font font, double altitude, double range,
            double secondsToImpact, double turnRate, String video, String control,
            String tracking, boolean airburst, float zoom) {
        float w = graphics.m_280182_(), h = graphics.m_280206_();
        // A zero-size screen draws nothing.
        if (w <= 0 || h <= 0) return;

        pair(graphics, font, w * 0.16F, h * 0.55F, "ALT", number(altitude, "%.0f", " m"));
        pair(graphics, font, w * 0.16F, h * 0.67F,
                "ZOOM", "x" + String.format(Locale.ROOT, "%.1f", zoom));
        pair(graphics, font, w * 0.84F, h * 0.43F, "VID / CTL", video + " / " + control);
        pair(graphics, font, w * 0.84F, h * 0.55F, "TRK / TRN",
                tracking + " / " + number(turnRate, "%.1f", "°/s"));

        // Range and time of flight, centred below the middle of the screen.
        float bottom = h * 0.78F;
        text(graphics, font, w * 0.5F, bottom, "RNG " + number(range, "%.0f", " m"));
        Objects.requireNonNull(font);
        // TOF sits one font line plus 3 units below RNG, the same spacing used inside each label
        // pair.
        text(graphics, font, w * 0.5F, bottom + font.f_92710_ + 3.0F,
                "TOF " + number(secondsToImpact, "%.1f", " s"));
    }

    public static void drawActionHints(GuiGraphics graphics, boolean showDesignate, boolean showAirburst,
            boolean emphasizeDesignate, boolean airburstNearby) {
        RVP_VehicleActionHudOverlay.drawHitlRow(graphics, showDesignate, showAirburst,
                emphasizeDesignate, airburstNearby);
    }

    private static void pair(GuiGraphics graphics, Font font, float x, float y,
            String label, String value) {
        text(graphics, font, x, y, label);
        Objects.requireNonNull(font);
        text(graphics, font, x, y + font.f_92710_ + 3.0F, value);
    }

    private static void text(GuiGraphics graphics, Font font, float centerX, float y, String value) {
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        // Text is centred by translating to `centerX` and starting half the measured width to the
        // left. The half width uses integer division, so odd widths shift half a unit left.
        pose.m_252880_(centerX, y, 0.0F);
        graphics.m_280056_(font, value, -font.m_92895_(value) / 2, 0, 0xFFFFFFFF, true);
        pose.m_85849_();
    }
}
