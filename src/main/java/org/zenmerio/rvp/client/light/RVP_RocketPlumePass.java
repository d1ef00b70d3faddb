/*
 * Draws the plumes that the manager collects, using one screen-space shader and clipping each draw
 * to a scissor rectangle taken from its projected bounds. register loads the shader, and available
 * gates all drawing on the shader being loaded and plumes being enabled. render draws each plume
 * either as emission into the main target or, in mode 1, as a halo contribution into the glow
 * target. renderHalos instead draws each halo in two steps: it reduces plume visibility against
 * depth into a 1x1 target, then samples that result while drawing into the main target.
 * uploadPlume moves each plume into camera-relative view space and pushes the shape, colour and
 * intensity uniforms that both paths share.
 */
package org.zenmerio.rvp.client.light;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.performance.RVP_RenderMetric;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformance;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformanceRecorder;
import org.zenmerio.rvp.client.performance.RVP_RenderStage;
import org.zenmerio.rvp.config.RVP_LightingConfig;
import org.zenmerio.rvp.light.RVP_LightRuntimeTuning;
import org.zenmerio.rvp.light.RVP_RocketPlumeRuntimeTuning;
import org.zenmerio.rvp.weapon.visual.RVP_PressureWaveGeometry;

/**
 * Static-only pass whose shader state is shared by every call.
 */
final class RVP_RocketPlumePass {
    /**
     * Set to null before each registration, so available reports false until the registration
     * callback delivers the new instance.
     */
    private static ShaderInstance shader;

    private RVP_RocketPlumePass() {}

    static void register(RegisterShadersEvent event) throws IOException {
        shader = null;
        event.registerShader(
            new ShaderInstance(
                event.getResourceProvider(),
                RVP_MOD.modLocation("rocket_plume_ranges"),
                DefaultVertexFormat.f_85814_),
            loaded -> shader = loaded);
    }

    static boolean available() {
        return shader != null && RVP_LightingConfig.plumeEnabled();
    }

    /**
     * Union of the shape and halo rectangles in NDC; the halo counts only when bloom and missile
     * halos are both on, and either side may be null, for example when the halo point is behind
     * the camera.
     */
    static RVP_PressureWaveGeometry.Bounds bounds(
        RVP_RocketPlume plume,
        Matrix4f view,
        Matrix4f projection,
        Vec3 camera,
        int height) {
        RVP_PressureWaveGeometry.Bounds shape = shapeBounds(plume, view, projection, camera, height);
        if (!RVP_LightingConfig.bloomEnabled() || !RVP_LightingConfig.missileHaloEnabled()) {
            return shape;
        }
        RVP_PressureWaveGeometry.Bounds halo = haloBounds(plume, view, projection, camera);
        if (shape == null) {
            return halo;
        }
        if (halo == null) {
            return shape;
        }
        return new RVP_PressureWaveGeometry.Bounds(
            Math.min(shape.left(), halo.left()),
            Math.min(shape.bottom(), halo.bottom()),
            Math.max(shape.right(), halo.right()),
            Math.max(shape.top(), halo.top()));
    }

    static RVP_PressureWaveGeometry.Bounds shapeBounds(
        RVP_RocketPlume plume,
        Matrix4f view,
        Matrix4f projection,
        Vec3 camera,
        int height) {
        Vector3f center = viewPosition(plume.center(), view, camera);
        // Pads the bound radius by a margin proportional to depth, so the projected rectangle
        // grows by a fixed screen amount; at height 1080, |m11| 1 and depth 54 this adds 4 * 54 /
        // 1080 = 0.2 world units, and the 0.0001 floor prevents division by zero.
        float pixelRadius = 4.0f * Math.abs(center.z)
            / Math.max(height * Math.abs(projection.m11()), 0.0001f);
        return RVP_PressureWaveGeometry.screenBounds(
            projection,
            center.x,
            center.y,
            center.z,
            plume.boundRadius() + pixelRadius);
    }

    static RVP_PressureWaveGeometry.Bounds haloBounds(
        RVP_RocketPlume plume,
        Matrix4f view,
        Matrix4f projection,
        Vec3 camera) {
        // Centred on the plume position, whereas the shape bounds use the plume centre.
        Vector3f center = viewPosition(plume.position(), view, camera);
        // View space looks down negative z, so a point at or behind the camera plane (z >=
        // -0.0001) gets no halo rectangle, and neither does a plume with no halo radius.
        if (center.z >= -0.0001f || plume.haloRadius() <= 0.0f) {
            return null;
        }
        return RVP_PressureWaveGeometry.screenBounds(
            projection,
            center.x,
            center.y,
            center.z,
            plume.haloRadius());
    }

    static void render(
        RVP_ScreenFrameResources frame,
        List<RVP_RocketPlume> plumes,
        Matrix4f view,
        Matrix4f projection,
        Vec3 camera,
        float time,
        int mode) {
        if (!available() || plumes.isEmpty()) {
            return;
        }
        // Mode 1 writes halo contributions to the glow target, so it is skipped entirely when
        // missile halos are off; any other mode draws emission into the main target.
        if (mode == 1 && !RVP_LightingConfig.missileHaloEnabled()) {
            return;
        }
        try (RVP_RenderPerformanceRecorder.Scope ignored = RVP_RenderPerformance.scope(RVP_RenderStage.PLUME)) {
            // Scene uniforms and the mode, time and halo flag are set once per pass; only the
            // plume uniforms change inside the loop.
            RVP_ScreenLightPass.uploadScene(shader);
            shader.m_173356_("OutputMode").m_142617_(mode);
            shader.m_173356_("Time").m_5985_(time);
            shader.m_173356_("HaloEnabled")
                .m_142617_(RVP_LightingConfig.missileHaloEnabled() ? 1 : 0);
            for (RVP_RocketPlume plume : plumes) {
                // In mode 1, a plume with no halo radius or halo strength would add nothing.
                if (mode == 1 && (plume.haloRadius() <= 0.0f || plume.haloStrength() <= 0.0f)) {
                    continue;
                }
                RVP_PressureWaveGeometry.Bounds bounds =
                    shapeBounds(plume, view, projection, camera, frame.height());
                if (bounds == null) {
                    continue;
                }
                uploadPlume(plume, view, camera, mode == 1);
                // Shape draws read the scene depth through the PlumeVisibility sampler.
                shader.m_173350_("PlumeVisibility", frame.depth());
                frame.bind(
                    mode == 1 ? frame.glowTarget() : frame.mainTarget(),
                    frame.width(),
                    frame.height());
                scissor(frame, bounds);
                if (mode == 1) {
                    frame.drawContribution(shader);
                } else {
                    frame.drawEmission(shader);
                }
            }
            // Scissoring stays on between plumes and is switched off once after the loop, so later
            // passes are not clipped.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }
    }

    static void renderHalos(
        RVP_ScreenFrameResources frame,
        List<RVP_RocketPlume> plumes,
        Matrix4f view,
        Matrix4f projection,
        Vec3 camera,
        float time) {
        // Halos need a loaded shader, plumes enabled, bloom and missile halos on, and at least one
        // plume.
        if (!available()
            || !RVP_LightingConfig.bloomEnabled()
            || !RVP_LightingConfig.missileHaloEnabled()
            || plumes.isEmpty()) {
            return;
        }
        try (RVP_RenderPerformanceRecorder.Scope ignored =
                 RVP_RenderPerformance.scope(RVP_RenderStage.PLUME_HALO)) {
            // The 1x1 visibility target has to exist before the first plume writes into it.
            frame.ensurePlumeVisibility();
            RVP_ScreenLightPass.uploadScene(shader);
            shader.m_173356_("Time").m_5985_(time);
            shader.m_173356_("HaloEnabled").m_142617_(1);
            for (RVP_RocketPlume plume : plumes) {
                if (plume.haloStrength() <= 0.0f) {
                    continue;
                }
                RVP_PressureWaveGeometry.Bounds bounds =
                    haloBounds(plume, view, projection, camera);
                if (bounds == null) {
                    continue;
                }
                uploadPlume(plume, view, camera, true);
                // First pass: resolve plume visibility into a 1x1 target, then draw the halo using it.
                shader.m_173350_("PlumeVisibility", frame.depth());
                shader.m_173356_("OutputMode").m_142617_(3);
                // Mode 3 reads scene depth and writes a single texel, and mode 4 then reads that
                // texel through the same sampler, so the two draws must stay in this order and run
                // per plume, because each plume overwrites the texel.
                frame.bind(frame.plumeVisibilityTarget(), 1, 1);
                frame.profileArea(1, 1, 420);
                frame.draw(shader);
                shader.m_173350_("PlumeVisibility", frame.plumeVisibility());
                shader.m_173356_("OutputMode").m_142617_(4);
                // The halo draw goes back to the full-size main target and is clipped to the halo
                // rectangle rather than the shape rectangle.
                frame.bind(frame.mainTarget(), frame.width(), frame.height());
                scissor(frame, bounds);
                frame.profileRaySteps(0);
                frame.drawEmission(shader);
            }
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }
    }

    /**
     * Sets every per-plume uniform, re-reading the runtime tuning each time, so tuning changes
     * take effect on the next draw; glowSource decides whether core and halo emission scale by
     * halo strength or by plume strength, while the world halo intensity always scales by halo
     * strength.
     */
    private static void uploadPlume(
        RVP_RocketPlume plume,
        Matrix4f view,
        Vec3 camera,
        boolean glowSource) {
        shader.m_173356_("PlumeShape").m_5805_(
            RVP_RocketPlumeRuntimeTuning.Parameter.NOZZLE_WIDTH.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.EXPANSION_POWER.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.TIP_POWER.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.AXIAL_FADE.value());
        shader.m_173356_("PlumeLayers").m_5805_(
            RVP_RocketPlumeRuntimeTuning.Parameter.ROOT_FADE.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.CORE_WIDTH_SCALE.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.CORE_EDGE_POWER.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.OUTER_EDGE_POWER.value());
        shader.m_173356_("PlumeMotion").m_5805_(
            RVP_RocketPlumeRuntimeTuning.Parameter.ANIMATION_SPEED.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.WAVE_STRENGTH.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.WAVE_DENSITY.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.SHOCK_DENSITY.value());
        shader.m_173356_("PlumeShocks").m_5805_(
            RVP_RocketPlumeRuntimeTuning.Parameter.SHOCK_CONTRAST.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.SHOCK_SHARPNESS.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.SHOCK_DRIFT.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.CORE_FILL.value());
        shader.m_173356_("PlumeCoreColor").m_5889_(
            RVP_RocketPlumeRuntimeTuning.Parameter.CORE_RED.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.CORE_GREEN.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.CORE_BLUE.value());
        shader.m_173356_("PlumeOuterColor").m_5889_(
            RVP_RocketPlumeRuntimeTuning.Parameter.OUTER_RED.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.OUTER_GREEN.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.OUTER_BLUE.value());
        shader.m_173356_("PlumeHaloColor").m_5889_(
            RVP_RocketPlumeRuntimeTuning.Parameter.HALO_RED.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.HALO_GREEN.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.HALO_BLUE.value());
        shader.m_173356_("PlumeHaloShape").m_7971_(
            RVP_RocketPlumeRuntimeTuning.Parameter.HALO_FALLOFF.value(),
            RVP_RocketPlumeRuntimeTuning.Parameter.HALO_EDGE_POWER.value());
        shader.m_173356_("PlumeAmbient").m_5985_(
            RVP_ScreenLightPass.ambientBrightness(plume.position()));
        // Origin and axis move into view space: the origin relative to the camera, and the axis
        // rotated without translation, then renormalized to unit length.
        Vector3f position = viewPosition(plume.position(), view, camera);
        Vector3f axis = view.transformDirection(new Vector3f(
            (float) plume.direction().f_82479_,
            (float) plume.direction().f_82480_,
            (float) plume.direction().f_82481_)).normalize();
        shader.m_173356_("PlumeOriginLength").m_5805_(
            position.x,
            position.y,
            position.z,
            plume.length());
        shader.m_173356_("PlumeAxisRadius").m_5805_(
            axis.x,
            axis.y,
            axis.z,
            plume.radius());
        shader.m_173356_("PlumeHaloRadius").m_5985_(plume.haloRadius());
        shader.m_173356_("PlumeTransition").m_5985_(plume.transition());
        // A plume with strength 0.6 and halo strength 0.3 uses 0.3 in glow and halo draws and 0.6
        // in emission draws.
        float emissionStrength = glowSource ? plume.haloStrength() : plume.strength();
        shader.m_173356_("PlumeEmission").m_5805_(
            RVP_LightRuntimeTuning.get(
                RVP_LightRuntimeTuning.Group.engine,
                RVP_LightRuntimeTuning.Parameter.coreIntensity) * emissionStrength,
            RVP_LightRuntimeTuning.get(
                RVP_LightRuntimeTuning.Group.engine,
                RVP_LightRuntimeTuning.Parameter.haloIntensity) * emissionStrength,
            plume.seed(),
            RVP_LightRuntimeTuning.get(
                RVP_LightRuntimeTuning.Group.bloom,
                RVP_LightRuntimeTuning.Parameter.inputPeak));
        shader.m_173356_("PlumeHaloIntensity").m_5985_(
            RVP_LightRuntimeTuning.get(
                RVP_LightRuntimeTuning.Group.engine,
                RVP_LightRuntimeTuning.Parameter.worldHaloIntensity)
                * plume.haloStrength());
    }

    /**
     * Clips drawing to the bounds in pixels and records the clipped area plus one item in the
     * render metrics.
     */
    private static void scissor(
        RVP_ScreenFrameResources frame,
        RVP_PressureWaveGeometry.Bounds bounds) {
        // Convert NDC bounds to a pixel rectangle with a 2-pixel margin.
        int x = Math.max(0, (int) Math.floor((bounds.left() + 1.0f) * 0.5d * frame.width()) - 2);
        int y = Math.max(0, (int) Math.floor((bounds.bottom() + 1.0f) * 0.5d * frame.height()) - 2);
        // With width 1920, a right edge of 0.5 maps to 1.5 * 0.5 * 1920 = 1440 plus 2 = 1442, and
        // a left edge of -0.5 gives 480 minus 2 = 478; the edges are clamped to the framebuffer.
        int right = Math.min(frame.width(), (int) Math.ceil((bounds.right() + 1.0f) * 0.5d * frame.width()) + 2);
        int top = Math.min(frame.height(), (int) Math.ceil((bounds.top() + 1.0f) * 0.5d * frame.height()) + 2);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x, y, right - x, top - y);
        frame.profileArea(right - x, top - y, 20);
        RVP_RenderPerformance.add(RVP_RenderMetric.ITEMS, 1L);
    }

    /**
     * Subtracts the camera in double precision before casting to float, so large world coordinates
     * keep their precision near the camera.
     */
    private static Vector3f viewPosition(Vec3 position, Matrix4f view, Vec3 camera) {
        return view.transformPosition(new Vector3f(
            (float) (position.f_82479_ - camera.f_82479_),
            (float) (position.f_82480_ - camera.f_82480_),
            (float) (position.f_82481_ - camera.f_82481_)));
    }
}
