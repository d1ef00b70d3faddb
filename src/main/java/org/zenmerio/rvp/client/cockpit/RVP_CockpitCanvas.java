/*
 * Draws cockpit instrument graphics with the game's renderer, either straight into the current
 * frame or into offscreen texture targets. The immediate helpers each start and submit their own
 * batch of position-color vertices, sharing a fill color that setupPositionColor decodes into
 * static fields just before the vertices are written, so the helpers must run one at a time on the
 * render thread. renderToTarget wraps a Painter callback: it saves projection, sorting, shader
 * color and model-view state, clears and binds the target, sets a pixel-sized orthographic
 * projection, lets the painter draw, then restores state and rebinds the main framebuffer.
 * dumpTargetPNG reads a target's color texture back to a file to check what was drawn.
 */
package org.zenmerio.rvp.client.cockpit;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

public final class RVP_CockpitCanvas {
    private RVP_CockpitCanvas() {}

    /** renderToTarget 绘制时是否对 painter 的 Y 轴做翻转（translate(0,h,0)+scale(1,-1,1)）。 */
    public static boolean FLIP_DRAW_Y = true;
    /**
     * Time of the last shader-color diagnostic in milliseconds; renderToTarget compares the clock
     * against it so that line is logged at most once per 1000 ms.
     */
    private static long lastCanvasDiagMs = 0L;

    /** 默认字体放大倍数。 */
    public static final float FONT_SCALE = 2.0F;

    /** 画布绘制回调：接收 GuiGraphics 与目标尺寸，绘制自己的内容。 */
    public interface Painter {
        void draw(GuiGraphics graphics, int width, int height);
    }

    /** 以默认 FONT_SCALE 倍、(cx,cy) 为中心绘制文字。 */
    public static void drawScaledCenteredString(GuiGraphics graphics, PoseStack pose, String text,
                                                int cx, int cy, int color) {
        drawScaledCenteredString(graphics, pose, text, cx, cy, color, FONT_SCALE);
    }

    /** 把 text 以 (cx,cy) 为中心、按 fontScale 倍画出（baseline 近似居中）。 */
    public static void drawScaledCenteredString(GuiGraphics graphics, PoseStack pose, String text,
                                                int cx, int cy, int color, float fontScale) {
        // The pose is pushed before translating to the center and scaling, and popped at the end,
        // so the caller's transform is left unchanged.
        pose.m_85836_();
        pose.m_252880_(cx, cy, 0.0F);
        pose.m_85841_(fontScale, fontScale, 1.0F);
        // The y offset of -4 is in scaled units, so at the default scale of 2 the text starts 8
        // pixels above cy, which roughly centers one line of glyphs on that point.
        graphics.m_280137_(Minecraft.m_91087_().f_91062_, text, 0, -4, color);
        pose.m_85849_();
    }

    // ---- 立即绘制助手：每次调用单独开始并提交一批 POSITION_COLOR 顶点 ----

    // 当前纯色参数（由 setupPositionColor 设好，供各立即绘制方法使用）
    private static float currentR;
    private static float currentG;
    private static float currentB;
    private static float currentA;

    /** RenderSystem/立即笔共用的"只 POSITION_COLOR 顶点"状态设置 + 存当前色。 */
    private static void setupPositionColor(int argb) {
        // Alpha uses the unsigned shift so a color with the top bit set cannot go negative; for
        // example 0x80FF0000 gives A = 128/255 ≈ 0.50, R = 1, G = B = 0.
        currentA = ((argb >>> 24) & 0xFF) / 255.0F;
        currentR = ((argb >> 16) & 0xFF) / 255.0F;
        currentG = ((argb >> 8) & 0xFF) / 255.0F;
        currentB = (argb & 0xFF) / 255.0F;
        RenderSystem.setShader(GameRenderer::m_172811_);
        // Shader color is reset to white so the vertex colors alone decide the output; blending
        // lets alpha below 1 show through, and culling is off so shapes appear whatever their
        // winding, including after a Y flip.
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
    }

    /**
     * Fills the rectangle between corners (x1,y1) and (x2,y2) as one quad transformed by the
     * pose's current matrix; with culling off, swapped corners still draw the same area.
     */
    public static void fillRectImmediate(PoseStack pose, float x1, float y1, float x2, float y2, int argb) {
        Tesselator t = Tesselator.m_85913_();
        BufferBuilder buf = t.m_85915_();
        Matrix4f mat = pose.m_85850_().m_252922_();
        // This has to run before any vertex is added, because each vertex's color call reads the
        // fields it fills.
        setupPositionColor(argb);
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        buf.m_252986_(mat, x1, y2, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
        buf.m_252986_(mat, x2, y2, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
        buf.m_252986_(mat, x2, y1, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
        buf.m_252986_(mat, x1, y1, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
        // Ends the batch and submits it at once, so every helper call is its own draw.
        t.m_85914_();
    }

    /** 三角扇近似实心圆（48 段）。 */
    public static void drawDiscImmediate(PoseStack pose, float cx, float cy, float radius, int argb) {
        Tesselator t = Tesselator.m_85913_();
        BufferBuilder buf = t.m_85915_();
        Matrix4f mat = pose.m_85850_().m_252922_();
        setupPositionColor(argb);
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // With 48 segments each triangle spans 7.5 degrees.
        int segments = 48;
        // The rim starts at angle 0, to the right of center; the loop runs i = 1..48, so the last
        // point lands at 2π and closes the disc.
        float prevX = cx + radius;
        float prevY = cy;
        for (int i = 1; i <= segments; i++) {
            float angle = (float) (i * Math.PI * 2.0 / segments);
            float px = cx + (float) Math.cos(angle) * radius;
            float py = cy + (float) Math.sin(angle) * radius;
            // Each triangle is center, previous rim point and current rim point, 144 vertices in
            // all.
            buf.m_252986_(mat, cx, cy, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
            buf.m_252986_(mat, prevX, prevY, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
            buf.m_252986_(mat, px, py, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
            prevX = px;
            prevY = py;
        }
        t.m_85914_();
    }

    /** 同心环（外-内，48 段）。 */
    public static void drawRingImmediate(PoseStack pose, float cx, float cy, float outerRadius, float innerRadius, int argb) {
        Tesselator t = Tesselator.m_85913_();
        BufferBuilder buf = t.m_85915_();
        Matrix4f mat = pose.m_85850_().m_252922_();
        setupPositionColor(argb);
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        int segments = 48;
        float prevOX = cx + outerRadius;
        float prevOY = cy;
        float prevIX = cx + innerRadius;
        float prevIY = cy;
        // Each segment emits two triangles, (prevOuter, prevInner, outer) and (prevInner, inner,
        // outer), filling the band between the radii; an inner radius of 0 yields a full disc.
        for (int i = 1; i <= segments; i++) {
            float angle = (float) (i * Math.PI * 2.0 / segments);
            float oX = cx + (float) Math.cos(angle) * outerRadius;
            float oY = cy + (float) Math.sin(angle) * outerRadius;
            float iX = cx + (float) Math.cos(angle) * innerRadius;
            float iY = cy + (float) Math.sin(angle) * innerRadius;
            // 每段两个三角形拼成一块环
            buf.m_252986_(mat, prevOX, prevOY, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
            buf.m_252986_(mat, prevIX, prevIY, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
            buf.m_252986_(mat, oX, oY, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
            buf.m_252986_(mat, prevIX, prevIY, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
            buf.m_252986_(mat, iX, iY, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
            buf.m_252986_(mat, oX, oY, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
            prevOX = oX;
            prevOY = oY;
            prevIX = iX;
            prevIY = iY;
        }
        t.m_85914_();
    }


    /** 实心扇形，角度 0=上(北)、顺时针；半径 radius，48 段。 */
    public static void drawSectorImmediate(PoseStack pose, float cx, float cy, float radius,
                                           float startDeg, float endDeg, int argb) {
        Tesselator t = Tesselator.m_85913_();
        BufferBuilder buf = t.m_85915_();
        Matrix4f mat = pose.m_85850_().m_252922_();
        setupPositionColor(argb);
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        int segments = 48;
        // 0=上(北)、顺时针（角度减 90° 换算）
        float prevX = cx + (float) Math.cos(Math.toRadians(startDeg - 90.0F)) * radius;
        float prevY = cy + (float) Math.sin(Math.toRadians(startDeg - 90.0F)) * radius;
        for (int i = 1; i <= segments; i++) {
            // The span is always split into 48 equal steps whatever its size, for example 0 to 90
            // gives 1.875° per step; an endDeg below startDeg sweeps the other way.
            float deg = startDeg + (endDeg - startDeg) * i / segments;
            float px = cx + (float) Math.cos(Math.toRadians(deg - 90.0F)) * radius;
            float py = cy + (float) Math.sin(Math.toRadians(deg - 90.0F)) * radius;
            buf.m_252986_(mat, cx, cy, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
            buf.m_252986_(mat, prevX, prevY, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
            buf.m_252986_(mat, px, py, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
            prevX = px;
            prevY = py;
        }
        t.m_85914_();
    }

    /** 指针条（两点之间的粗线条），width 为条宽。 */
    public static void drawLineImmediate(PoseStack pose, float x1, float y1, float x2, float y2, float width, int argb) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length line has no direction to build a width from, so nothing is drawn rather
        // than dividing by zero.
        if (len < 0.0001F) return;
        // (nx, ny) is the unit perpendicular (-dy, dx)/len scaled to half the width; from (0,0) to
        // (10,0) with width 4 it is (0, 2), giving a quad from y = -2 to y = 2.
        float nx = (-dy / len) * (width / 2.0F);
        float ny = (dx / len) * (width / 2.0F);
        Tesselator t = Tesselator.m_85913_();
        BufferBuilder buf = t.m_85915_();
        Matrix4f mat = pose.m_85850_().m_252922_();
        setupPositionColor(argb);
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        buf.m_252986_(mat, x1 - nx, y1 - ny, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
        buf.m_252986_(mat, x1 + nx, y1 + ny, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
        buf.m_252986_(mat, x2 + nx, y2 + ny, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
        buf.m_252986_(mat, x2 - nx, y2 - ny, 0.0F).m_85950_(currentR, currentG, currentB, currentA).m_5752_();
        t.m_85914_();
    }

    /** 新建 size×size 的离屏目标（带深度缓冲）。 */
    public static TextureTarget createTarget(int size) {
        return new TextureTarget(size, size, true, false);
    }

    /** 以默认标签 "-" 把 painter 绘制进 target。 */
    public static void renderToTarget(RenderTarget target, Painter painter) {
        // The label only appears in failure logs and in the noteFail record.
        renderToTarget(target, "-", painter);
    }

    /**
     * 把 painter 绘制进 target：清屏后以目标像素尺寸建正交投影 (0..w, h..0, 1000..21000)，
     * 绘制并提交缓冲，最后恢复 shaderColor、投影与主帧缓冲绑定；失败时记录诊断日志。
     */
    public static void renderToTarget(RenderTarget target, String label, Painter painter) {
        Minecraft mc = Minecraft.m_91087_();
        // Projection and sorting are captured before anything changes so both the success and
        // failure paths can put them back.
        Matrix4f savedProjection = RenderSystem.getProjectionMatrix();
        VertexSorting savedSorting = RenderSystem.getVertexSorting();
        // Stays null until read inside the try, so the restore steps skip it if a failure comes
        // before that read.
        float[] savedShaderColor = null;

        // ModelView 设为单位矩阵，只沿 z 平移到投影深度范围内
        PoseStack modelViewStack = RenderSystem.getModelViewStack();
        // Pushed here and popped in finally, so the model-view matrix is restored even when the
        // painter throws.
        modelViewStack.m_85836_();
        modelViewStack.m_166856_();
        modelViewStack.m_252880_(0.0F, 0.0F, -11000.0F); // z=(1000+21000)/2=11000 ∈[1000,21000] 内不裁
        RenderSystem.applyModelViewMatrix();

        try {
            // 用深色背景清空目标并绑定
            RenderSystem.colorMask(true, true, true, true);
            // The clear color is set before clearing, so every call starts from the same
            // near-black opaque background instead of the previous image.
            target.m_83931_(0.04F, 0.05F, 0.06F, 1.0F);
            target.m_83954_(Minecraft.f_91002_);
            target.m_83947_(true);

            // 渲染期间 shaderColor 强设为 1,1,1,1，结束后恢复原值
            savedShaderColor = RenderSystem.getShaderColor();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            // Scissor is turned off so clipping left over from the caller's screen cannot cut into
            // the offscreen image.
            RenderSystem.disableScissor();
            // 诊断：每秒至多打印一次残留 shaderColor
            long nowDiagMs = System.currentTimeMillis();
            if (RVP_CockpitDiag.isEnabled() && nowDiagMs - lastCanvasDiagMs >= 1000L) {
                lastCanvasDiagMs = nowDiagMs;
                RVP_CockpitDiag.log("画布诊断 残留shaderColor=" + (savedShaderColor == null ? "null" : Arrays.toString(savedShaderColor)));
            }
            // Top is 0 and bottom is the height, giving y-down pixel coordinates; near 1000 and
            // far 21000 bracket the -11000 model-view shift. For a 256 target, x and y 0..256 map
            // onto the whole target.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(
                    0.0F, target.f_83915_, target.f_83916_, 0.0F, 1000.0F, 21000.0F), VertexSorting.f_276633_);

            MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();
            GuiGraphics graphics = new GuiGraphics(mc, bufferSource);
            PoseStack pose = graphics.m_280168_(); // 可选的 Y 翻转
            // With the flip, translating by the height and scaling y by -1 moves painter y 0 to
            // the target's far edge; for height 256, painter y 10 lands at 246.
            if (FLIP_DRAW_Y) {
                pose.m_252880_(0.0F, target.f_83916_, 0.0F);
                pose.m_85841_(1.0F, -1.0F, 1.0F);
            }

            painter.draw(graphics, target.f_83915_, target.f_83916_);
            // Flushing must happen while the target is still bound, otherwise buffered text and
            // quads would be drawn later into whatever framebuffer is bound then.
            bufferSource.m_109911_(); // 提交缓冲中剩余的绘制

            // 恢复 shaderColor
            if (savedShaderColor != null) {
                RenderSystem.setShaderColor(savedShaderColor[0], savedShaderColor[1], savedShaderColor[2], savedShaderColor[3]);
            }
            target.m_83970_(); // 解绑
            // Rebinds the game's main framebuffer so later frame rendering goes back on screen.
            mc.m_91385_().m_83947_(false);
            RenderSystem.setProjectionMatrix(savedProjection, savedSorting);
        } catch (Exception exception) {
            // The full stack trace is logged with the label, the failure is recorded through
            // noteFail, and projection and shader color are restored; the exception is not
            // rethrown, so the caller carries on.
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            RVP_CockpitDiag.log("renderToTarget 失败[" + label + "]: " + sw);
            RVP_CockpitDiag.noteFail(label, exception);
            RenderSystem.setProjectionMatrix(savedProjection, savedSorting);
            if (savedShaderColor != null) {
                RenderSystem.setShaderColor(savedShaderColor[0], savedShaderColor[1], savedShaderColor[2], savedShaderColor[3]);
            }
        } finally {
            // Runs on both paths, undoing the push and identity reset done before the try.
            modelViewStack.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** 把 target 颜色回读写成 PNG（诊断）。成功返回 true，失败记录日志并返回 false。 */
    public static boolean dumpTargetPNG(RenderTarget target, File file) {
        try {
            // The image matches the target's width and height in RGBA format.
            NativeImage image = new NativeImage(NativeImage.Format.RGBA, target.f_83915_, target.f_83916_, false);
            // The read below takes whatever texture is bound, so the target's color texture has to
            // be bound first.
            RenderSystem.bindTexture(target.m_83975_());
            image.m_85045_(0, false); // 从当前绑定纹理读
            image.m_85056_(file);
            image.close();
            return true;
        } catch (Exception exception) {
            // Any failure in allocating, reading or writing is logged and turned into false
            // instead of propagating.
            RVP_CockpitDiag.log("PNG dump 失败: " + exception);
            return false;
        }
    }
}
