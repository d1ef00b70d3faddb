/*
 * Collects glow positions during a frame and draws them in one additive pass after the level
 * renders, while night vision is on. add() stores up to 64 points and drops any point within 0.5
 * blocks of one already stored. render() moves each point into view space and projects it, then
 * appendQuad writes a screen-facing quad whose vertices are already in NDC. render clears the list
 * at the AFTER_LEVEL stage whether or not it draws, so points do not carry over between frames.
 * Nothing is drawn unless registerShaders has set glowShader.
 */
package org.zenmerio.rvp.client.shader;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.performance.RVP_RenderMetric;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformance;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformanceRecorder;
import org.zenmerio.rvp.client.performance.RVP_RenderStage;

/**
 * 夜视下的干扰机光斑渲染。
 *
 * 为每个光斑绘制一个屏幕对齐的四边形。其半径以相机空间尺寸（约 2.2 米）给出，
 * 屏幕投影随视距缩放。每个光斑叠加暖色核心，以及橙红色的渐晕。
 */
public final class RVP_NvgGlowPass {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * View-space radius in metres. appendQuad divides it by depth and scales it by projection m11,
     * so with m11 = 1.5 a point 10 m away gets 2.2 * 1.5 / 10 = 0.33 NDC.
     */
    private static final float WORLD_RADIUS = 2.2F;
    /**
     * Stretches the quad into an ellipse, so a 0.33 radius becomes rx 0.4125 and ry 0.2805.
     */
    private static final float RADIUS_SCALE_X = 1.25F;
    private static final float RADIUS_SCALE_Y = 0.85F;
    /** NDC 半径的上下限 */
    private static final float MAX_NDC_RADIUS = 1.15F;
    /**
     * The lower bound keeps distant points visible: at 200 m with m11 = 1.5 the raw 0.0165 rises
     * to 0.022. At 2 m the raw 1.65 is capped to 1.15.
     */
    private static final float MIN_NDC_RADIUS = 0.022F;
    /**
     * Per-frame cap; once 64 points are stored, later add calls are ignored until the list is
     * cleared.
     */
    private static final int MAX_POINTS = 64;
    /**
     * This is a squared distance, so points closer than 0.5 blocks merge, and the first stored one
     * is kept.
     */
    private static final double MERGE_DISTANCE_SQR = 0.25D;
    private static final float GLOW_INTENSITY = 1.15F;
    private static final float HALO_POWER = 2.3F;
    /**
     * Subtracted from NDC depth so the quad sits just in front of the surface at the point and
     * passes the LEQUAL depth test.
     */
    private static final float DEPTH_BIAS = 0.0006F;
    /**
     * Set after the first drawn frame, so the diagnostic line is logged once per run.
     */
    private static boolean loggedOnce;

    private static ShaderInstance glowShader;
    private static final List<Vec3> POINTS = new ArrayList<>();

    private RVP_NvgGlowPass() {
    }

    public static void registerShaders(RegisterShadersEvent event) {
        // Reset before registering so that a failed load leaves the field null instead of keeping
        // an earlier program.
        glowShader = null;
        try {
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    RVP_MOD.modLocation("nvg_glow"),
                    DefaultVertexFormat.f_85814_), instance -> glowShader = instance);
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("RVP 夜视仪干扰机光斑程序加载失败，夜视下该光斑将不显示", exception);
        }
    }

    public static void add(Vec3 position) {
        if (position == null || POINTS.size() >= MAX_POINTS) {
            return;
        }
        // Linear scan over at most 64 entries.
        for (Vec3 existing : POINTS) {
            if (existing.m_82557_(position) < MERGE_DISTANCE_SQR) {
                return;
            }
        }
        POINTS.add(position);
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        // Points are cleared here too, so positions queued while drawing is impossible are dropped
        // rather than drawn later.
        if (glowShader == null || POINTS.isEmpty() || !RVP_NvgHandler.isActive()) {
            POINTS.clear();
            return;
        }

        try (RVP_RenderPerformanceRecorder.Scope performance = RVP_RenderPerformance.scope(RVP_RenderStage.NIGHT_VISION_GLOW)) {
            Minecraft minecraft = Minecraft.m_91087_();
            // 位置先减去相机坐标，再仅应用视图旋转（相机四元数的共轭，再绕 Y 轴旋转 180°），
            // 使每个光斑片朝向屏幕。
            Quaternionf viewRot = new Quaternionf(event.getCamera().m_253121_());
            viewRot.conjugate();
            viewRot.rotateLocalY((float) Math.PI);
            Matrix4f viewFace = new Matrix4f().rotation(viewRot);
            Matrix4f projection = event.getProjectionMatrix();
            Vec3 camera = event.getCamera().m_90583_();

            if (!loggedOnce) {
                loggedOnce = true;
                Vec3 p = POINTS.get(0);
                Vector4f rel = new Vector4f((float) (p.f_82479_ - camera.f_82479_),
                        (float) (p.f_82480_ - camera.f_82480_),
                        (float) (p.f_82481_ - camera.f_82481_), 1.0F);
                viewFace.transform(rel);
                Vector4f proj = new Vector4f(rel);
                projection.transform(proj);
                // Guards against w = 0 so the log shows 0 instead of an infinite NDC value.
                float ndcX = proj.w == 0.0F ? 0.0F : proj.x / proj.w;
                float ndcY = proj.w == 0.0F ? 0.0F : proj.y / proj.w;
                LOGGER.info("[RVP-NVG] glow points={} viewZ={} ndc=({}, {}) w={}", POINTS.size(),
                        String.format("%.2f", rel.z), String.format("%.3f", ndcX),
                        String.format("%.3f", ndcY), String.format("%.3f", proj.w));
            }

            // Each uniform is looked up by name and set only if the program declares it.
            if (glowShader.m_173356_("CoreColor") != null) {
                // 白热核心：接近饱和白色，带暖色平衡。
                glowShader.m_173356_("CoreColor").m_5805_(1.0F, 0.96F, 0.88F, 1.0F);
            }
            if (glowShader.m_173356_("EdgeColor") != null) {
                // 深橙红色渐晕。
                glowShader.m_173356_("EdgeColor").m_5805_(0.95F, 0.14F, 0.05F, 1.0F);
            }
            if (glowShader.m_173356_("Intensity") != null) {
                glowShader.m_173356_("Intensity").m_5985_(GLOW_INTENSITY);
            }
            if (glowShader.m_173356_("HaloPower") != null) {
                glowShader.m_173356_("HaloPower").m_5985_(HALO_POWER);
            }

            // Additive ONE/ONE blending with depth writes off makes overlapping glows sum without
            // hiding each other. The depth test stays on so terrain in front still hides them.
            // Culling is off, so the quad's winding does not matter.
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShader(() -> glowShader);
            // The finally block restores depth writes, blend and cull, and clears the points even
            // if building or drawing throws.
            try {
                Tesselator tesselator = Tesselator.m_85913_();
                BufferBuilder builder = tesselator.m_85915_();
                // Position-only format, matching the format the shader was registered with.
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
                for (Vec3 point : POINTS) {
                    appendQuad(builder, point, viewFace, projection, camera);
                }
                // One draw call is counted for the whole batch. ITEMS counts stored points,
                // including ones appendQuad skipped.
                RVP_RenderPerformance.add(RVP_RenderMetric.DRAW_CALLS, 1L);
                RVP_RenderPerformance.add(RVP_RenderMetric.ITEMS, POINTS.size());
                // Submits the batch with the shader set above.
                tesselator.m_85914_();
            } finally {
                RenderSystem.depthMask(true);
                RenderSystem.defaultBlendFunc();
                RenderSystem.enableCull();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                POINTS.clear();
            }
            // Rebinds the main render target for writing after the draw.
            minecraft.m_91385_().m_83947_(true);
        }
    }

    /**
     * 将单个相机对齐的四边形追加到缓冲区，顶点直接以 NDC 坐标输出，
     * 仅含位置属性，交给 nvg_glow 着色器绘制。
     */
    private static boolean appendQuad(BufferBuilder builder, Vec3 point, Matrix4f viewFace, Matrix4f projection, Vec3 camera) {
        Vector4f rel = new Vector4f(
                (float) (point.f_82479_ - camera.f_82479_),
                (float) (point.f_82480_ - camera.f_82480_),
                (float) (point.f_82481_ - camera.f_82481_),
                1.0F);
        viewFace.transform(rel);
        // View space looks down -Z, so points behind the camera or within 0.05 of it are skipped.
        // The caller ignores the false result.
        if (rel.z > -0.05F) {
            return false;
        }
        // NDC 中心与深度。
        Vector4f center = new Vector4f(rel);
        projection.transform(center);
        // A near-zero or negative w would make the perspective divide meaningless, so the point is
        // skipped.
        if (center.w <= 1.0E-5F) {
            return false;
        }
        float cx = center.x / center.w;
        float cy = center.y / center.w;
        float cz = center.z / center.w;
        // NDC 半径由透视投影缩放：投影矩阵 m11 给出 NDC 中
        // 相机空间中 1 米的偏移。
        float ndcRadius = WORLD_RADIUS * projection.m11() / -rel.z;
        // Clamped to [0.022, 1.15] before the off-screen test, so that margin uses the clamped
        // value.
        ndcRadius = Math.min(ndcRadius, MAX_NDC_RADIUS);
        ndcRadius = Math.max(ndcRadius, MIN_NDC_RADIUS);
        // 剔除屏幕外（含半径边距）的光斑。
        if (cx < -1.0F - ndcRadius || cx > 1.0F + ndcRadius || cy < -1.0F - ndcRadius || cy > 1.0F + ndcRadius) {
            return false;
        }
        float rx = ndcRadius * RADIUS_SCALE_X;
        float ry = ndcRadius * RADIUS_SCALE_Y;
        // The bias is applied in NDC, so its world-space effect grows with distance.
        float z = cz - DEPTH_BIAS;
        // The corners go bottom-left, bottom-right, top-right, top-left, each finished by its own
        // end-of-vertex call.
        builder.m_5483_(cx - rx, cy - ry, z).m_5752_();
        builder.m_5483_(cx + rx, cy - ry, z).m_5752_();
        builder.m_5483_(cx + rx, cy + ry, z).m_5752_();
        builder.m_5483_(cx - rx, cy + ry, z).m_5752_();
        return true;
    }
}
