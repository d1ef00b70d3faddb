/*
 * Draws a targeting-pod contact marker onto a GUI: four corner brackets and a centre dot in one
 * colour chosen by the IFF code. The marker is built in a local frame around the origin, then
 * moved to x, y and scaled, so all sizes below are at scale 1.
 */
package org.zenmerio.rvp.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The marker a targeting pod's reveal puts on a map: corner brackets around a dot, coloured by
 * what the pod made of the contact.
 */
public final class RVP_TargetingPodMarkerRenderer {
    /** IFF colours: 0 unknown, 1 friend, 2 foe. */
    static final int COLOR_UNKNOWN = 0xFFFFD24A;
    static final int COLOR_FRIEND = 0xFF4FA3FF;
    static final int COLOR_FOE = 0xFFFF4A3D;
    /** Half the bracket box at scale 1, in GUI pixels. */
    private static final int HALF = 8;
    private static final int ARM = 3;

    private RVP_TargetingPodMarkerRenderer() {
    }

    /**
     * Codes other than 1 and 2, negatives included, fall back to the unknown colour.
     */
    static int iffColor(int iffType) {
        return switch (iffType) {
            case 1 -> COLOR_FRIEND;
            case 2 -> COLOR_FOE;
            default -> COLOR_UNKNOWN;
        };
    }

    /** Draws the marker centred on x, y, scaled by scale (0.5 gives an 8 px box). */
    public static void drawEntityMarker(GuiGraphics graphics, int x, int y, float scale, int iffType) {
        // A zero or negative scale draws nothing.
        if (scale <= 0.0F) {
            return;
        }
        int color = iffColor(iffType);
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0.0F);
        pose.m_85841_(scale, scale, 1.0F);
        // sx and sy take -1 and 1, visiting the four corners at (±8, ±8).
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                int cornerX = sx * HALF;
                int cornerY = sy * HALF;
                // Each corner gets one horizontal and one vertical arm pointing inward.
                graphics.m_280509_(Math.min(cornerX, cornerX - sx * ARM), cornerY - (sy > 0 ? 1 : 0),
                        Math.max(cornerX, cornerX - sx * ARM), cornerY + (sy > 0 ? 0 : 1), color);
                // For the corner (8, 8) the horizontal arm spans x 5..8, y 7..8 and the vertical
                // arm x 7..8, y 5..8, each one pixel thick just inside the box edge.
                graphics.m_280509_(cornerX - (sx > 0 ? 1 : 0), Math.min(cornerY, cornerY - sy * ARM),
                        cornerX + (sx > 0 ? 0 : 1), Math.max(cornerY, cornerY - sy * ARM), color);
            }
        }
        // A two-by-two dot centred on the origin.
        graphics.m_280509_(-1, -1, 1, 1, color);
        // Restores the pose saved at the start, so the translate and scale do not reach later GUI
        // drawing.
        pose.m_85849_();
    }
}
