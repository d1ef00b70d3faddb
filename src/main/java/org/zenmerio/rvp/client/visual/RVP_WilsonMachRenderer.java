/*
 * Draws one RVP_WilsonMachEffectInstance in world space, either normally or for the thermal pass.
 * render swaps in a modified projection and a rotation-only model-view. It then draws the ground
 * front from the unclamped front timeline and, while the cloud timeline is below 220, the cloud
 * billboards plus an optional flash. The GL state it changes is restored in a finally block, so a
 * failure mid-draw does not leak into later rendering. Clouds are sorted back to front and batched
 * into one quad buffer, and the flare is uploaded as a second batch with additive blending.
 */
package org.zenmerio.rvp.client.visual;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenmerio.rvp.client.visual.shockwave.RVP_ShockwaveCloudField;
import org.zenmerio.rvp.config.RVP_ClientConfig;
import org.zenmerio.rvp.weapon.visual.RVP_ShockwaveRuntimeTuning;
import org.zenmerio.rvp.weapon.visual.api.RVP_ShockwaveProfile;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class RVP_WilsonMachRenderer {
    private static final ResourceLocation CLOUD = ResourceLocation.fromNamespaceAndPath(
            "ywzj_rvp", "textures/nuclear/particle_base.png");
    private static final ResourceLocation FLARE = ResourceLocation.fromNamespaceAndPath(
            "ywzj_rvp", "textures/nuclear/flare.png");

    private RVP_WilsonMachRenderer() {}

    static void render(RVP_WilsonMachEffectInstance effect, RenderLevelStageEvent event, boolean infrared) {
        float timeline = effect.timeline(event.getPartialTick());
        Vec3 camera = event.getCamera().m_90583_();
        // Near plane at 0.05 with an effectively unbounded far plane.
        Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
        projection.m22(-1.00001F);
        projection.m32(-0.1000005F);
        // The altered projection is swapped in and restored at the end, so later rendering gets
        // the previous matrix back.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
        PoseStack model = RenderSystem.getModelViewStack();
        model.m_85836_();
        try {
            // Identity plus camera pitch and yaw + 180 gives a rotation-only view, so every vertex
            // below is given as an offset from the camera rather than in world coordinates.
            model.m_166856_();
            model.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
            model.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
            RenderSystem.applyModelViewMatrix();
            RenderSystem.enableDepthTest();
            // Depth is tested so terrain hides the effect, but not written, so overlapping
            // translucent quads do not cut each other out; culling is off so billboards show from
            // both sides.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            // The front uses the unclamped timeline so it can outlast the clouds.
            drawFront(effect, camera, effect.frontTimeline(event.getPartialTick()), infrared);
            if (timeline < 220.0F) {
                drawClouds(effect, camera, timeline, event.getCamera().m_253121_(), infrared);
            }
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            model.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }

    private static void drawFront(RVP_WilsonMachEffectInstance effect, Vec3 camera, float age, boolean infrared) {
        // Nothing is drawn when both the ring and mach groups are switched off, and air bursts
        // have no ground front at all.
        if (!RVP_ShockwaveRuntimeTuning.enabled(RVP_ShockwaveRuntimeTuning.Group.ring)
                && !RVP_ShockwaveRuntimeTuning.enabled(RVP_ShockwaveRuntimeTuning.Group.mach)) {
            return;
        }
        if (effect.profile.hitClass() == RVP_ShockwaveProfile.HitClass.AIR) {
            return;
        }
        boolean buried = effect.profile.hitClass() == RVP_ShockwaveProfile.HitClass.BURIED;
        // Buried hits are dimmer and less opaque (0.22 instead of 0.4), and the thermal pass draws
        // at full brightness.
        float brightness = infrared ? 1.0F : buried ? 0.45F : 0.95F;
        RVP_ShockwaveRuntimeTuning.Snapshot tuning = effect.tuning;
        // Ground radii are divided by the visual radius to give a fraction of it; the 0.001 floor
        // avoids dividing by a zero radius.
        float ringRise = tuning.groundRadius(RVP_ShockwaveRuntimeTuning.Group.ring, age) / Math.max(0.001F, effect.radius);
        float machRise = tuning.groundRadius(RVP_ShockwaveRuntimeTuning.Group.mach, age) / Math.max(0.001F, effect.radius);
        float ringVisibility = tuning.alpha(RVP_ShockwaveRuntimeTuning.Group.ring, age)
                * (buried ? 0.22F : 0.4F);
        float machVisibility = tuning.alpha(RVP_ShockwaveRuntimeTuning.Group.mach, age)
                * (buried ? 0.22F : 0.4F);
        // Ring thickness is passed as 1 - width, using the buried width for buried hits; both
        // draws sit 0.05 above the ground height.
        if (RVP_ShockwaveRuntimeTuning.enabled(RVP_ShockwaveRuntimeTuning.Group.ring)
                && ringVisibility > 0.0F) {
            RVP_GroundShockRingRenderer.render(new RVP_GroundShockRingRenderer.Parameters(
                    effect.center(), camera, effect.profile.groundY() + 0.05,
                    effect.profile, ringRise, 1.0F - tuning.get(
                            RVP_ShockwaveRuntimeTuning.Group.ring,
                            buried ? RVP_ShockwaveRuntimeTuning.Parameter.buriedWidth
                                    : RVP_ShockwaveRuntimeTuning.Parameter.width),
                    brightness, ringVisibility));
        }
        if (RVP_ShockwaveRuntimeTuning.enabled(RVP_ShockwaveRuntimeTuning.Group.mach)
                && machVisibility > 0.0F) {
            RVP_MachStemRenderer.render(new RVP_MachStemRenderer.Parameters(effect.center(), camera,
                    effect.profile.groundY() + 0.05, effect.profile,
                    machRise,
                    tuning.get(RVP_ShockwaveRuntimeTuning.Group.mach,
                            RVP_ShockwaveRuntimeTuning.Parameter.outerScale),
                    tuning.get(RVP_ShockwaveRuntimeTuning.Group.mach,
                            RVP_ShockwaveRuntimeTuning.Parameter.topScale),
                    tuning.wallHeight(effect.radius, effect.profile.solidity(), age),
                    brightness, machVisibility));
        }
    }

    private static void drawClouds(RVP_WilsonMachEffectInstance effect, Vec3 camera, float age,
                                   Quaternionf rotation, boolean infrared) {
        // Fraction between simulation steps: timeline 37.4 with clouds at step 37 gives 0.4, so
        // interpolation follows the scaled timeline rather than the game partial tick.
        float partialTick = Mth.m_14036_(age - effect.age(), 0.0F, 1.0F);
        List<RVP_ShockwaveCloudField.Cloud> sorted = new ArrayList<>(effect.clouds.size());
        for (RVP_WilsonMachEffectInstance.CloudBirth clock : effect.clouds) {
            // Only clouds already born on the timeline and not marked dead are drawn.
            if (clock.tick() <= age && !clock.cloud().dead) {
                sorted.add(clock.cloud());
            }
        }
        // Farthest first so blending layers correctly.
        sorted.sort(Comparator.comparingDouble((RVP_ShockwaveCloudField.Cloud cloud) ->
                distanceSquared(cloud, effect, camera, partialTick)).reversed());
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, CLOUD);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        float[] color = new float[3];
        for (RVP_ShockwaveCloudField.Cloud cloud : sorted) {
            cloud.writeColor(effect, partialTick, color);
            // Grey level taken from the cloud's colour: white gives 1.0 and black gives 0.55.
            float brightness = infrared ? 1.0F : 0.55F + (color[0] + color[1] + color[2]) * 0.15F;
            // Fades in over the first 8 timeline steps and caps at 65% of the cloud's own alpha;
            // at step 4 the factor is 0.325.
            float alpha = cloud.alpha(effect) * Mth.m_14036_(age / 8.0F, 0.0F, 1.0F) * 0.65F;
            billboard(builder, cloud.renderX(effect, partialTick) - camera.f_82479_,
                    cloud.renderY(effect, partialTick) - camera.f_82480_,
                    cloud.renderZ(effect, partialTick) - camera.f_82481_, cloud.scale(effect),
                    brightness, alpha, rotation);
        }
        // All clouds go out in one draw call.
        BufferUploader.m_231202_(builder.m_231175_());
        // The flash fades linearly over the first 8 steps, for example to 0.75 of the configured
        // intensity at step 2, and uses source-alpha additive blending; render's finally block
        // restores the default blend.
        if (effect.event.flash() && age < 8.0F) {
            float alpha = (1.0F - age / 8.0F) * RVP_ClientConfig.getThermobaricFlashIntensity();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.setShaderTexture(0, FLARE);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            Vec3 flash = effect.center().m_82546_(camera);
            // The flare is raised by 8% of the radius and spans 0.9 radius across, since billboard
            // size is a half-extent.
            billboard(builder, flash.f_82479_, flash.f_82480_ + effect.radius * 0.08, flash.f_82481_,
                    effect.radius * 0.45F, 1.0F, alpha, rotation);
            BufferUploader.m_231202_(builder.m_231175_());
        }
    }

    /**
     * Squared distance is enough for ordering and avoids a square root.
     */
    private static double distanceSquared(RVP_ShockwaveCloudField.Cloud cloud,
                                          RVP_WilsonMachEffectInstance effect, Vec3 camera, float partialTick) {
        double x = cloud.renderX(effect, partialTick) - camera.f_82479_;
        double y = cloud.renderY(effect, partialTick) - camera.f_82480_;
        double z = cloud.renderZ(effect, partialTick) - camera.f_82481_;
        return x * x + y * y + z * z;
    }

    /**
     * Writes one grey vertex with no texture coordinate.
     */
    private static void vertex(BufferBuilder builder, double x, double y, double z, float color, float alpha) {
        builder.m_5483_(x, y, z).m_85950_(color, color, color, alpha).m_5752_();
    }

    private static void billboard(BufferBuilder builder, double x, double y, double z, float size,
                                  float color, float alpha, Quaternionf rotation) {
        // Corners run (-1,-1), (1,-1), (1,1), (-1,1) so the quad winds in order; the offsets are
        // scaled by size and rotated by the camera rotation so the quad faces the viewer.
        for (int corner = 0; corner < 4; corner++) {
            float localU = corner == 1 || corner == 2 ? 1.0F : -1.0F;
            float localV = corner >= 2 ? 1.0F : -1.0F;
            Vector3f vertex = new Vector3f(localU * size, localV * size, 0.0F).rotate(rotation);
            // UV maps corner (-1,-1) to (0,1) and corner (1,1) to (1,0), flipping V so the
            // texture's top row lands at the top of the quad.
            builder.m_5483_(x + vertex.x, y + vertex.y, z + vertex.z)
                    .m_7421_((localU + 1.0F) / 2.0F, (1.0F - localV) / 2.0F)
                    .m_85950_(color, color, color, alpha).m_5752_();
        }
    }
}
