/*
 * Draws one 16x16 icon texture centred on a map point. The pose is pushed, moved to the point,
 * optionally rotated, and scaled so the 16 pixels span 2 * halfSize. The texture is drawn centred
 * on the origin, the tint is set before the draw and reset after it, and the pose is popped.
 */
package org.zenmerio.rvp.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Draws the tactical map's 16x16 icon textures centred on a map point. */
public final class RVP_MapIconTexture {
    /** Side of the icon textures in pixels. */
    public static final int TEXTURE_SIZE = 16;

    private RVP_MapIconTexture() {
    }

    /**
     * Draws the icon with its centre at x, y and halfSize GUI pixels to each side. rotate turns it
     * by yaw degrees clockwise (the art points north); tint multiplies it by the ARGB colour,
     * otherwise it keeps its own colours.
     */
    public static void blitIcon(GuiGraphics graphics, ResourceLocation icon, int x, int y, float halfSize,
            int argb, boolean rotate, float yaw, boolean tint) {
        // Returns before the pose push, so an early exit leaves the pose stack balanced.
        if (icon == null || halfSize <= 0.0F) {
            return;
        }
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0.0F);
        if (rotate) {
            pose.m_252781_(Axis.f_252403_.m_252977_(yaw));
        }
        // For example, halfSize 6 gives scale 12 / 16 = 0.75, so the icon spans 12 GUI pixels.
        float scale = halfSize * 2.0F / TEXTURE_SIZE;
        pose.m_85841_(scale, scale, 1.0F);
        RenderSystem.enableBlend();
        if (tint) {
            // Unpacks the ARGB colour into channels. For example, 0x80FF0000 gives red 1, green 0,
            // blue 0 and alpha 128/255 ≈ 0.5. The unsigned shift keeps the alpha positive.
            graphics.m_280246_(((argb >> 16) & 0xFF) / 255.0F, ((argb >> 8) & 0xFF) / 255.0F,
                    (argb & 0xFF) / 255.0F, (argb >>> 24) / 255.0F);
        }
        // Drawing from -8, -8 puts the texture's centre at the translated point, so rotation and
        // scale turn about the centre.
        graphics.m_280163_(icon, -TEXTURE_SIZE / 2, -TEXTURE_SIZE / 2, 0.0F, 0.0F,
                TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE);
        if (tint) {
            // Resets the tint to white so later GUI draws are not tinted.
            graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        }
        pose.m_85849_();
    }
}
