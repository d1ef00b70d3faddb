/*
 * Draws volumetric rocket-trail smoke into the frame's main target, one scissored draw per trail
 * segment. register loads the shader when shaders are registered, and render does nothing until
 * that load has delivered an instance and the trail volume setting is enabled. render uploads the
 * shared scene uniforms and the inverse view once. For each segment that
 * RVP_RocketTrailGeometry.budget returns, it uploads the ray step count, view-space endpoints,
 * density, colour, noise origin and up to four nearby lights, then clips drawing to the segment's
 * screen bounds.
 */
package org.zenmerio.rvp.client.light;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.util.Comparator;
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
import org.zenmerio.rvp.client.render.RVP_GlStateSync;
import org.zenmerio.rvp.config.RVP_LightingConfig;
import org.zenmerio.rvp.light.RVP_LightRuntimeTuning;
import org.zenmerio.rvp.weapon.visual.RVP_PressureWaveGeometry;
import org.zenmerio.rvp.weapon.visual.RVP_RocketTrailParameters;

final class RVP_RocketTrailPass {
    private static ShaderInstance shader;

    private RVP_RocketTrailPass() {
    }

    static void register(RegisterShadersEvent event) throws IOException {
        // The old shader is cleared first, so available() stays false until the callback delivers
        // the new instance.
        shader = null;
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), RVP_MOD.modLocation("rocket_trail_volume"), DefaultVertexFormat.f_85814_),
                loaded -> shader = loaded);
    }

    static boolean available() {
        return shader != null && RVP_RocketTrailParameters.volumeEnabled();
    }

    static RVP_PressureWaveGeometry.Bounds bounds(
            RVP_RocketTrailSegment segment, Matrix4f view, Matrix4f projection, Vec3 camera) {
        return RVP_RocketTrailGeometry.bounds(segment, view, projection, camera);
    }

    static void render(RVP_ScreenFrameResources frame, List<RVP_RocketTrailSegment> segments,
            Matrix4f view, Matrix4f projection, Vec3 camera) {
        if (!available() || segments.isEmpty()) return;
        try (RVP_RenderPerformanceRecorder.Scope performance = RVP_RenderPerformance.scope(RVP_RenderStage.TRAIL)) {
            RVP_ScreenLightPass.uploadScene(shader);
            // The view matrix is copied before inverting, so the caller's view matrix is not
            // changed.
            shader.m_173356_("ViewToWorld").m_5679_(new Matrix4f(view).invert());
            // Only the entries that budget returns are drawn, and each one carries its segment,
            // its projected bounds and its screen area.
            for (RVP_RocketTrailGeometry.Projected input : RVP_RocketTrailGeometry.budget(
                    segments, camera, segment -> bounds(segment, view, projection, camera))) {
                RVP_RocketTrailSegment segment = input.segment();
                org.zenmerio.rvp.weapon.visual.RVP_PressureWaveGeometry.Bounds box = input.bounds();
                // Larger screen coverage means fewer ray steps, with a floor of 8: an area of 0.25
                // gives 24 - 4 = 20 steps, and any area of 1.0 or more gives 8.
                shader.m_173356_("RaySteps").m_142617_(Math.max(8, 24 - (int) (input.area() * 16.0)));
                // Positions are taken relative to the camera before the view transform, which
                // keeps float precision at large world coordinates.
                Vector3f start = viewPosition(segment.start(), view, camera);
                Vector3f end = viewPosition(segment.end(), view, camera);
                shader.m_173356_("TrailStart").m_5805_(start.x, start.y, start.z, segment.startRadius());
                shader.m_173356_("TrailEnd").m_5805_(end.x, end.y, end.z, segment.endRadius());
                shader.m_173356_("TrailDensity").m_7971_(segment.startDensity(), segment.endDensity());
                shader.m_173356_("TrailColor").m_5805_(segment.grey(), segment.age(), segment.seed(), segment.noiseScale());
                // The scaled start position is wrapped modulo 4096 before the float cast to keep
                // noise coordinates small; Java's % keeps the sign, so negative values stay in
                // (-4096, 0].
                shader.m_173356_("TrailNoiseOrigin").m_5889_(
                        (float) ((segment.start().f_82479_ * segment.noiseScale()) % 4096.0),
                        (float) ((segment.start().f_82480_ * segment.noiseScale()) % 4096.0),
                        (float) ((segment.start().f_82481_ * segment.noiseScale()) % 4096.0));
                uploadLights(segment);
                frame.bind(frame.mainTarget(), frame.width(), frame.height());
                // Bounds in the -1..1 range are mapped to pixels by (v + 1) / 2 * size, widened by
                // one pixel and clamped to the frame. For example, a left of -0.5 at width 1920
                // gives 480 - 1 = 479.
                int x = Math.max(0, (int) Math.floor((box.left() + 1.0f) * 0.5 * frame.width()) - 1);
                int y = Math.max(0, (int) Math.floor((box.bottom() + 1.0f) * 0.5 * frame.height()) - 1);
                int right = Math.min(frame.width(), (int) Math.ceil((box.right() + 1.0f) * 0.5 * frame.width()) + 1);
                int top = Math.min(frame.height(), (int) Math.ceil((box.top() + 1.0f) * 0.5 * frame.height()) + 1);
                RVP_GlStateSync.scissor(true);
                // Width and height are clamped at zero so an empty or inverted box gives an empty
                // scissor rather than a negative size.
                GL11.glScissor(x, y, Math.max(0, right - x), Math.max(0, top - y));
                // The same step count as the RaySteps uniform is recorded with the pixel area.
                frame.profileArea(right - x, top - y, Math.max(8, 24 - (int) (input.area() * 16.0)));
                RVP_RenderPerformance.add(RVP_RenderMetric.ITEMS, 1L);
                frame.drawVolumeSmoke(shader);
            }
            // Scissoring is turned off after the loop so later passes are not clipped to the last
            // segment's rectangle.
            RVP_GlStateSync.scissor(false);
        }
    }

    /**
     * Lights of the rocket-engine and EO-jammer types are skipped. A light is kept only if its
     * radius sphere overlaps the segment's bounding sphere, and at most the four nearest by
     * squared distance to the segment centre are kept.
     */
    private static void uploadLights(RVP_RocketTrailSegment segment) {
        List<RVP_ScreenLight> lights = RVP_ScreenLightPass.currentLights().stream()
                .filter(light -> light.type() != RVP_LightSourceType.ROCKET_ENGINE
                        && light.type() != RVP_LightSourceType.EO_JAMMER)
                .filter(light -> light.position().m_82557_(segment.center())
                        < Math.pow(light.radius() + segment.boundRadius(), 2.0))
                .sorted(Comparator.comparingDouble(light -> light.position().m_82557_(segment.center())))
                .limit(4)
                .toList();
        shader.m_173356_("LightCount").m_142617_(lights.size());
        for (int index = 0; index < 4; index++) {
            if (index >= lights.size()) {
                // Unused slots are overwritten with ambient -1 and zero vectors, so values from
                // the previous segment do not remain in those uniforms.
                shader.m_173356_("LightAmbient" + index).m_5985_(-1.0f);
                shader.m_173356_("LightPositionRadius" + index).m_5805_(0.0f, 0.0f, 0.0f, 0.0f);
                shader.m_173356_("LightColorIntensity" + index).m_5805_(0.0f, 0.0f, 0.0f, 0.0f);
            } else {
                RVP_ScreenLight light = lights.get(index);
                shader.m_173356_("LightAmbient" + index).m_5985_(RVP_ScreenLightPass.ambientBrightness(light.position()));
                Vector3f position = RVP_ScreenLightPass.viewPosition(light.position());
                shader.m_173356_("LightPositionRadius" + index).m_5805_(position.x, position.y, position.z, light.radius());
                // The effective intensity is the product of the light's intensity, its surface
                // weight, the configured lighting intensity and the global smoke-brightness tuning
                // value.
                shader.m_173356_("LightColorIntensity" + index).m_5805_(light.red(), light.green(), light.blue(),
                        light.intensity() * light.surfaceWeight() * RVP_LightingConfig.intensity()
                                * RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.global,
                                        RVP_LightRuntimeTuning.Parameter.smokeBrightness));
            }
        }
    }

    private static Vector3f viewPosition(Vec3 position, Matrix4f view, Vec3 camera) {
        return view.transformPosition(new Vector3f(
                (float) (position.f_82479_ - camera.f_82479_),
                (float) (position.f_82480_ - camera.f_82480_),
                (float) (position.f_82481_ - camera.f_82481_)));
    }
}
