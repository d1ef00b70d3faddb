/*
 * Draws a frosted-glass panel by copying the screen region behind it and halving it repeatedly
 * into the cached blur levels with linear filtering. The smallest level is then stretched back
 * over the panel as a textured 3×3 grid, followed by a dark vertical-gradient tint drawn over the
 * same grid. In both grids only the four inner vertices are opaque, so the panel edges fade out.
 * `prepareOne` can be called on earlier frames to allocate the levels ahead of time, and `release`
 * frees them. The text helpers draw labels with a faint four-way halo underneath.
 */
package org.zenmerio.rvp.client.gui;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.sighs.apricityui.layout.Position;
import com.sighs.apricityui.parser.Color;
import com.sighs.apricityui.render.FontDrawer;
import com.sighs.apricityui.style.Text;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

final class RVP_HitPanelGlass {
    /**
     * One shared set of blur levels serves every panel drawn through this class.
     */
    private static final RVP_GuiBlurBuffers buffers = new RVP_GuiBlurBuffers();
    private static final String FONTS =
            "\"Purista SemiBold\", Purista, \"Microsoft YaHei\", \"Segoe UI\", sans-serif";

    private RVP_HitPanelGlass() {}

    static void release() {
        buffers.release();
    }

    static boolean prepareOne(int targetWidth, int targetHeight) {
        // Stops halving once the width reaches a sixteenth of `targetWidth`, which is the same
        // limit `draw` uses.
        return buffers.prepareOne(targetWidth, targetHeight, Math.max(1, targetWidth / 16));
    }

    static void draw(GuiGraphics gg, int x, int y, int right, int bottom) {
        Minecraft client = Minecraft.m_91087_();
        RenderTarget main = client.m_91385_();
        RenderTarget source = main;
        double scale = client.m_91268_().m_85449_();

        // Panel rectangle in framebuffer pixels (origin bottom-left), clamped to the main target.
        int x0 = Math.max(0, (int) Math.floor(x * scale));
        // Framebuffer rows count up from the bottom, so the GUI `bottom` edge becomes the lower
        // row. With scale 2, x=10, right=110, y=20, bottom=70 and a main height of 1080, the
        // rectangle is x 20..220 and y 940..1040.
        int y0 = Math.max(0, main.f_83918_ - (int) Math.ceil(bottom * scale));
        int x1 = Math.min(main.f_83917_, (int) Math.ceil(right * scale));
        int y1 = Math.min(main.f_83918_, main.f_83918_ - (int) Math.floor(y * scale));
        int width = x1 - x0;
        int height = y1 - y0;
        if (width <= 0 || height <= 0) return;

        // For the 200-pixel-wide example the limit is 12, so widths go 100, 50, 25, 13, 7 and five
        // levels are used.
        int targetWidth = Math.max(1, width / 16);
        gg.m_280262_();
        int[] savedScissor = new int[4];
        // Framebuffer blits are clipped by the scissor test, so the current box is saved and
        // scissoring is switched off for the copy. The finally block restores the box.
        boolean scissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        if (scissorEnabled) GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, savedScissor);
        RenderSystem.disableScissor();
        try {
            // Repeatedly halve the captured region with linear filtering to blur it.
            for (int i = 0; i < RVP_GuiBlurBuffers.COUNT && width > targetWidth; i++) {
                int nextWidth = Math.max(1, (width + 1) / 2);
                int nextHeight = Math.max(1, (height + 1) / 2);
                RenderTarget destination = buffers.level(i, nextWidth, nextHeight);
                // The first pass reads the panel rectangle from the main target. Every later pass
                // reads the whole of the previous level.
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.f_83920_);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination.f_83920_);
                GL30.glBlitFramebuffer(
                        x0,
                        y0,
                        x1,
                        y1,
                        0,
                        0,
                        nextWidth,
                        nextHeight,
                        GL11.GL_COLOR_BUFFER_BIT,
                        GL11.GL_LINEAR);
                source = destination;
                x0 = 0; y0 = 0; x1 = nextWidth; y1 = nextHeight;
                width = nextWidth; height = nextHeight;
            }
        } finally {
            main.m_83947_(true);
            if (scissorEnabled) {
                RenderSystem.enableScissor(
                        savedScissor[0],
                        savedScissor[1],
                        savedScissor[2],
                        savedScissor[3]);
            }
        }

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // The fade border is 8 device pixels wide, converted to GUI units, but never more than an
        // eighth of the panel width.
        float edge = Math.min((right - x) / 8.0F, (float) (8.0 / scale));
        // These four x and four y values split the panel into a 3×3 grid of quads, with a thin
        // border ring around a large centre.
        float[] xs = {x, x + edge, right - edge, right};
        float[] ys = {y, y + edge, bottom - edge, bottom};
        try {
            RenderSystem.setShader(GameRenderer::m_172820_);
            RenderSystem.setShaderTexture(0, source.m_83975_());
            Matrix4f pose = gg.m_280168_().m_85850_().m_252922_();
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    int[][] vertices =
                            {{col, row}, {col, row + 1}, {col + 1, row + 1}, {col + 1, row}};
                    for (int[] vertex : vertices) {
                        float vx = xs[vertex[0]];
                        float vy = ys[vertex[1]];
                        // Any vertex on the outer ring gets alpha 0 and the four inner vertices
                        // get 230, so the blurred image fades to transparent at the edges.
                        int a = vertex[0] == 0
                                || vertex[0] == 3
                                || vertex[1] == 0
                                || vertex[1] == 3 ? 0 : 230;
                        bb.m_252986_(pose, vx, vy, 0.0F)
                                .m_7421_((vx - x) / (right - x), 1.0F - (vy - y) / (bottom - y))
                                .m_6122_(255, 255, 255, a)
                                .m_5752_();
                    }
                }
            }
            BufferUploader.m_231202_(bb.m_231175_());

            // The second pass sends only position and color, in the format set on the next line.
            RenderSystem.setShader(GameRenderer::m_172811_);
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    int[][] vertices =
                            {{col, row}, {col, row + 1}, {col + 1, row + 1}, {col + 1, row}};
                    for (int[] vertex : vertices) {
                        float vy = ys[vertex[1]];
                        // The tint runs from (39, 47, 54) at the top to (20, 26, 31) at the
                        // bottom. Inner alpha rises from 118 to 148 over the same span.
                        float t = (vy - y) / (bottom - y);
                        int a = vertex[0] == 0
                                || vertex[0] == 3
                                || vertex[1] == 0
                                || vertex[1] == 3 ? 0 : (int) (118.0F + 30.0F * t);
                        bb.m_252986_(pose, xs[vertex[0]], vy, 0.0F)
                                .m_6122_(
                                        (int) (39.0F - 19.0F * t),
                                        (int) (47.0F - 21.0F * t),
                                        (int) (54.0F - 23.0F * t),
                                        a)
                                .m_5752_();
                    }
                }
            }
            BufferUploader.m_231202_(bb.m_231175_());
        } finally {
            // These steps run even if drawing throws. Depth writes and the depth test are always
            // turned back on and blending is always turned off.
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Font weight is 700 when `bold` is set and 400 otherwise, always with the fixed font list.
     */
    static Text text(String value, double size, int argb, boolean bold) {
        Text text = new Text();
        text.content = value;
        text.fontFamily = FONTS;
        text.fontSize = size;
        text.fontWeight = bold ? 700 : 400;
        text.color = new Color(argb);
        return text;
    }

    static double width(Text text) {
        return Text.measureLine(text, text.content);
    }

    static void label(GuiGraphics gg, Text text, double x, double y) {
        label(gg, text, x, y, width(text));
    }

    static void label(GuiGraphics gg, Text text, double x, double y, double width) {
        // The box passed to `m_280588_` runs from one unit left of the text to one unit past its
        // width, and from one font size above `y` to 1.5 font sizes below it.
        gg.m_280262_();
        gg.m_280588_(
                (int) Math.floor(x - 1),
                (int) Math.floor(y - text.fontSize),
                (int) Math.ceil(x + width + 1),
                (int) Math.ceil(y + text.fontSize * 1.5));
        FontDrawer.pushDocumentPixelScale(
                Minecraft.m_91087_().m_91268_().m_85449_());
        try {
            FontDrawer.drainCompletedRasters();
            int base = text.color.getValue();
            // Keeps the text's RGB but forces alpha to 0x18, so the four offset copies form a
            // faint halo.
            text.color = new Color((base & 0x00FFFFFF) | 0x18000000);
            // Each offset is 0.65 device pixels, converted to GUI units by the window scale.
            double pixel = 0.65 / Minecraft.m_91087_().m_91268_().m_85449_();
            FontDrawer.drawFont(gg.m_280168_(), text, new Position(x - pixel, y));
            FontDrawer.drawFont(gg.m_280168_(), text, new Position(x + pixel, y));
            FontDrawer.drawFont(gg.m_280168_(), text, new Position(x, y - pixel));
            FontDrawer.drawFont(gg.m_280168_(), text, new Position(x, y + pixel));
            // The caller's colour is put back before the final draw at the exact position.
            text.color = new Color(base);
            FontDrawer.drawFont(gg.m_280168_(), text, new Position(x, y));
        } finally {
            FontDrawer.popDocumentPixelScale();
            gg.m_280618_();
        }
    }
}
