/*
 * Draws every active laser beam after entities render, once per frame, from the client Forge
 * event. For each entry in the client laser state, the beam is resolved, smoothed for the partial
 * tick and handed to renderBeam. renderBeam picks a width and color, updates the beam's light and
 * may render a bedrock display model along the beam. It then adds camera-facing glow strips and,
 * when there is no model, an eight-sided core tube. All geometry is queued into one static buffer
 * source that is flushed once after every beam has been handled.
 */
package org.zenmerio.rvp.client.laser.render;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockModel;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.laser.RVP_ClientLaserBeamResolver;
import org.zenmerio.rvp.client.laser.RVP_ClientLaserState;
import org.zenmerio.rvp.client.laser.RVP_LaserBeamSmoothing;
import org.zenmerio.rvp.client.light.RVP_LightingCompatibility;
import org.zenmerio.rvp.weapon.laser.RVP_LaserBeam;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RVP_LaserBeamRenderer {
    /**
     * Translucent type over a plain white texture, so the per-vertex color alone sets the tint of
     * the glow and core quads.
     */
    private static final RenderType BEAM = RenderType.m_110460_(RVP_MOD.modLocation("textures/white/white.png"), true);
    /**
     * Private buffer source kept apart from the level's buffers. All beams of a frame share it,
     * and nothing is drawn until the flush after the loop.
     */
    private static final MultiBufferSource.BufferSource BEAM_BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(4096));

    /**
     * Number of sides of the fallback core tube; more sides give a rounder core but cost more
     * quads.
     */
    private static final int CORE_SIDES = 8;

    private RVP_LaserBeamRenderer() {
    }

    @SubscribeEvent
    public static void onRenderWorld(RenderLevelStageEvent event) {
        // Only the after-entities stage draws, so the beams are not repeated in the other stages
        // of the same frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        // Frames with no active lasers are skipped, and so are shadow passes reported by the
        // lighting compatibility layer.
        if (RVP_ClientLaserState.view().isEmpty() || RVP_LightingCompatibility.shadowPass()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        Level level = mc.f_91073_;
        Entity cameraEntity = mc.m_91288_();
        if (level == null || cameraEntity == null) {
            return;
        }

        long worldTime = level.m_46467_();
        float partialTick = event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        // Every vertex below is given in world coordinates, so the pose is pushed and shifted by
        // minus the camera position; the matching pop ends the method.
        poseStack.m_85836_();
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        for (Map.Entry<RVP_ClientLaserState.LaserBeamKey, RVP_ClientLaserState.ActiveLaser> entry : RVP_ClientLaserState.view().entrySet()) {
            RVP_ClientLaserBeamResolver.ResolvedBeam resolved = RVP_ClientLaserBeamResolver.resolve(
                    level,
                    entry.getKey(),
                    entry.getValue(),
                    partialTick
            );
            if (resolved == null) {
                continue;
            }
            // Smoothing is keyed per beam and runs after resolution, and beams that are not
            // drawable afterward are skipped.
            RVP_LaserBeam beam = RVP_LaserBeamSmoothing.forRender(entry.getKey(), resolved.beam(), partialTick);
            if (!beam.isDrawable()) {
                continue;
            }
            // The owner is looked up by the key's vehicle id; if that entity is not loaded, the
            // light update gets a null owner.
            Entity owner = level.m_6815_(entry.getKey().vehicleId());
            UUID ownerUuid = owner == null ? null : owner.m_20148_();
            renderBeam(poseStack, camera, resolved, beam, entry.getKey(), ownerUuid, worldTime, partialTick);
        }

        // Flushes once before the pop, so all beams queued this frame draw in a single batch.
        BEAM_BUFFERS.m_109911_();
        poseStack.m_85849_();
    }

    private static void renderBeam(
            PoseStack poseStack,
            Vec3 camera,
            RVP_ClientLaserBeamResolver.ResolvedBeam ctx,
            RVP_LaserBeam beam,
            RVP_ClientLaserState.LaserBeamKey beamKey,
            UUID ownerId,
            long worldTime,
            float partialTick
    ) {
        Vec3 start = beam.renderStart();
        Vec3 end = beam.renderEnd();
        // A squared length below 0.0001 means the beam is shorter than 0.01 blocks, which is too
        // short to give a usable direction.
        if (start.m_82557_(end) < 0.0001) {
            return;
        }

        float beamThickness = ctx.visual().getWidth();
        if (ctx.visual().isPulsate()) {
            // The phase advances 0.4 radians per tick, which is a period of about 15.7 ticks. The
            // thickness swings between 0.4 and 1.0 times the configured width.
            double phase = (worldTime + partialTick) * 0.4;
            beamThickness *= (float) (0.7 + 0.3 * Math.sin(phase));
        }
        // Clamps the thickness to 0.05..0.5; for example, a width of 0.8 at full pulse becomes
        // 0.5.
        beamThickness = Mth.m_14036_(beamThickness, 0.05F, 0.5F);

        // The color is unpacked from ARGB; for example, 0x80FF0000 gives alpha 128/255 ≈ 0.50 and
        // red 1.0.
        int argb = ctx.visual().toArgb(ctx.visual().getChargeRatio());
        float alpha = ((argb >>> 24) & 0xFF) / 255.0F;
        float red = ((argb >>> 16) & 0xFF) / 255.0F;
        float green = ((argb >>> 8) & 0xFF) / 255.0F;
        float blue = (argb & 0xFF) / 255.0F;
        // Near-invisible beams return before the light update, so they add no light either.
        if (alpha <= 0.01F) {
            return;
        }

        RVP_LaserBeamLights.updateLaser(beamKey, ownerId, start, beam.impactPoint(), red, green, blue, alpha);

        Vec3 direction = beam.beamDirection();
        // World up is used unless the direction is nearly vertical (|y| ≥ 0.9), where its cross
        // product with up would shrink toward zero.
        Vec3 up = Math.abs(direction.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // right and normal make the sideways frame that the core ring is built in.
        Vec3 right = up.m_82537_(direction).m_82541_();
        Vec3 normal = direction.m_82537_(right);

        RVP_LaserDisplayHelper.ResolvedDisplay resolvedDisplay = RVP_LaserDisplayHelper.resolve(ctx.data().getWeaponId());
        boolean usedBedrock = false;
        // When the weapon id has a display model, the pose helper stretches the model along the
        // beam and it is drawn with packed light 15728880. The procedural core is then left out.
        if (resolvedDisplay != null) {
            usedBedrock = true;
            BedrockModel model = resolvedDisplay.model();
            ResourceLocation texture = resolvedDisplay.texture();
            poseStack.m_85836_();
            RVP_LaserBeamPose.applyBeamTransform(poseStack, start, end, beamThickness);
            VertexConsumer modelConsumer = BEAM_BUFFERS.m_6299_(RenderType.m_234338_(texture));
            model.renderToBuffer(
                    poseStack,
                    modelConsumer,
                    15728880,
                    OverlayTexture.f_118083_,
                    red,
                    green,
                    blue,
                    alpha
            );
            poseStack.m_85849_();
        }

        VertexConsumer consumer = BEAM_BUFFERS.m_6299_(BEAM);
        PoseStack.Pose pose = poseStack.m_85850_();

        // Example with thickness 0.3: the glow edge sits at 0.255, the core edge at 0.075, and the
        // glow alpha is a quarter of the beam alpha.
        double glowRadius = beamThickness * 0.85;
        double coreRadius = beamThickness * 0.25;
        float glowAlpha = alpha * 0.25F;

        // Camera-facing glow strips around the beam axis
        Vec3 billboard = direction.m_82537_(camera.m_82546_(start)).m_82541_();
        // A zero vector here means the camera lies on the beam's line, where no side faces the
        // viewer, so the glow is skipped.
        if (billboard.m_82556_() > 0) {
            Vec3 fakeNormal = billboard.m_82537_(direction);

            Vec3 outer = billboard.m_82490_(glowRadius);
            Vec3 middle = billboard.m_82490_(coreRadius);

            // Three strips span the width: one fades in from 0 at the outer edge, one stays flat
            // across the middle and one fades back out. Together they give a soft falloff without
            // a texture.
            drawStrip(
                    consumer,
                    pose,
                    start,
                    end,
                    outer.m_82490_(-1),
                    middle.m_82490_(-1),
                    fakeNormal,
                    red,
                    green,
                    blue,
                    0,
                    glowAlpha
            );
            drawStrip(
                    consumer,
                    pose,
                    start,
                    end,
                    middle.m_82490_(-1),
                    middle,
                    fakeNormal,
                    red,
                    green,
                    blue,
                    glowAlpha,
                    glowAlpha
            );
            drawStrip(
                    consumer,
                    pose,
                    start,
                    end,
                    middle,
                    outer,
                    fakeNormal,
                    red,
                    green,
                    blue,
                    glowAlpha,
                    0
            );
        }

        if (!usedBedrock) {
            // Example: a thickness of 0.3 gives a core radius of 0.039 around the axis.
            double coreThickness = beamThickness * 0.13;
            Vec3[] coreRing = new Vec3[CORE_SIDES];
            for (int i = 0; i < CORE_SIDES; i++) {
                // The ring points sit at multiples of 45 degrees in the right/normal plane.
                double coreAngle = (i / (double) CORE_SIDES) * Math.PI * 2.0;
                coreRing[i] = right.m_82490_(Math.cos(coreAngle) * coreThickness).m_82549_(normal.m_82490_(Math.sin(coreAngle) * coreThickness));
            }
            for (int i = 0; i < coreRing.length; i++) {
                Vec3 innerA = coreRing[i];
                Vec3 innerB = coreRing[(i + 1) % coreRing.length];
                // The sum of two neighboring ring points runs outward through the middle of their
                // face, so each side quad gets an outward normal.
                Vec3 quadNormal = innerA.m_82549_(innerB).m_82541_();
                // The core color is taken 65% of the way toward white; for example, red 0.2
                // becomes 0.72.
                drawStrip(
                        consumer,
                        pose,
                        start,
                        end,
                        innerA,
                        innerB,
                        quadNormal,
                        Mth.m_14179_(0.65F, red, 1.0F),
                        Mth.m_14179_(0.65F, green, 1.0F),
                        Mth.m_14179_(0.65F, blue, 1.0F),
                        alpha,
                        alpha
                );
            }
        }
    }

    /**
     * Emits one quad from the beam's start to its end, with one long edge offset by offsetA and
     * the other by offsetB. Each edge carries its own alpha, so the alpha blends across the width,
     * and all four vertices share one normal.
     */
    private static void drawStrip(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 start,
            Vec3 end,
            Vec3 offsetA,
            Vec3 offsetB,
            Vec3 normal,
            float r,
            float g,
            float b,
            float alphaA,
            float alphaB
    ) {
        vertex(consumer, pose, start.m_82549_(offsetA), normal, r, g, b, alphaA);
        vertex(consumer, pose, start.m_82549_(offsetB), normal, r, g, b, alphaB);
        vertex(consumer, pose, end.m_82549_(offsetB), normal, r, g, b, alphaB);
        vertex(consumer, pose, end.m_82549_(offsetA), normal, r, g, b, alphaA);
    }

    /**
     * Writes one vertex through the pose matrix with a fixed UV at the texture center, so the
     * white texture leaves the vertex color as the whole look. The normal is transformed by the
     * pose's normal matrix.
     */
    private static void vertex(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            Vec3 vertex,
            Vec3 normal,
            float r,
            float g,
            float b,
            float a
    ) {
        // 15728880 is full-bright packed light
        consumer.m_252986_(pose.m_252922_(), (float) vertex.f_82479_, (float) vertex.f_82480_, (float) vertex.f_82481_)
                .m_85950_(r, g, b, a)
                .m_7421_(0.5F, 0.5F)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }
}
