/*
 * Draws each decoy as a camera-facing, glowing, pulsing square and starts a one-off tail sound for
 * flares on the client. Each frame the render method checks whether to play the sound, then builds
 * a transformed pose, turns the entity's glow colour into vertex colour and emits four vertices.
 * The weak set is the only state shared between frames.
 */
package org.zenmerio.rvp.countermeasure.client;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.countermeasure.RVP_DecoyEntity;
import org.zenmerio.rvp.countermeasure.RVP_EnumCountermeasureType;
import org.zenmerio.vehicle.YwzjVehicle;
import org.zenmerio.vehicle.all.AllSounds;

/**
 * Decoy rendering:
 * a flat camera-facing billboard quad on a translucent RenderType, pulsing in size.
 *
 * Scale and glow colour are read from the entity.
 */
public class RVP_DecoyRenderer extends EntityRenderer<RVP_DecoyEntity> {

    /** Decoys whose tail sound has already been started; weak keys let removed entities go. */
    private final Set<RVP_DecoyEntity> tailSoundPlayed =
            Collections.newSetFromMap(new WeakHashMap<>());

    public RVP_DecoyRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Returning true for every decoy means the camera frustum never excludes it from drawing.
     */
    @Override
    public boolean m_5523_(RVP_DecoyEntity entity, Frustum camera,
                           double camX, double camY, double camZ) {
        return true;
    }

    /**
     * Ignores packedLight and writes full-bright light on every vertex, so the decoy glows
     * regardless of world lighting.
     */
    @Override
    public void m_7392_(RVP_DecoyEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Play tail sound while the entity is in its first ticks on the client
        if (entity.f_19797_ <= 1
                && entity.rvp$decoyType() == RVP_EnumCountermeasureType.FLARE
                && tailSoundPlayed.add(entity)) {
            // The set add succeeds only the first time for each entity, so the sound plays once
            // even though the age check passes on several frames.
            playTailSound(entity);
        }

        // Every transform below is undone by the matching pop at the end, so later entities are
        // not drawn scaled or rotated.
        poseStack.m_85836_();

        // Lift flare quad 0.1 block above entity centre
        poseStack.m_85837_(0, 0.1, 0);
        // Applies the rotation that turns the flat quad toward the viewer, giving the billboard.
        poseStack.m_252781_(f_114476_.m_253208_());

        float age = entity.f_19797_ + partialTick;
        float haloScale = entity.getHaloScale();
        // The sine term spans -0.1 to 0.1, so pulse swings between 0.8 and 1.0; at age 0 it is
        // 0.9, and with haloScale 2 the total scale is 1.8.
        float pulse = 0.9f + (float) Math.sin(age * 0.5f) * 0.1f;
        float totalScale = haloScale * pulse;
        poseStack.m_85841_(totalScale, totalScale, totalScale);

        VertexConsumer consumer = bufferSource.m_6299_(
                RenderType.m_110473_(m_5478_(entity)));
        PoseStack.Pose pose = poseStack.m_85850_();

        int color = entity.getGlowColor();
        // Unpacks 0xRRGGBB; for 0xFF8000 this gives r=1.0, g≈0.502, b=0, while alpha stays fixed
        // at 1.
        float r = ((color >> 16) & 0xFF) / 255.0f;
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;
        float a = 1.0f;

        // Corners run counter-clockwise over a unit square centred on the origin, with v=1 at the
        // bottom edge so the texture is upright.
        consumer.m_252986_(pose.m_252922_(), -0.5f, -0.5f, 0)
                .m_85950_(r, g, b, a).m_7421_(0,1).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
        consumer.m_252986_(pose.m_252922_(), 0.5f, -0.5f, 0)
                .m_85950_(r, g, b, a).m_7421_(1,1).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
        consumer.m_252986_(pose.m_252922_(), 0.5f, 0.5f, 0)
                .m_85950_(r, g, b, a).m_7421_(1,0).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();
        consumer.m_252986_(pose.m_252922_(), -0.5f, 0.5f, 0)
                .m_85950_(r, g, b, a).m_7421_(0,0).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0).m_252939_(pose.m_252943_(), 0, 0, 1).m_5752_();

        poseStack.m_85849_();
    }

    /** Plays the flare tail sound at the decoy's position. */
    private void playTailSound(RVP_DecoyEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a loaded client level there is nowhere to play the sound, so it is skipped.
        if (mc.f_91073_ == null) return;
        Vec3 pos = entity.m_20182_();
        mc.f_91073_.m_7785_(pos.f_82479_, pos.f_82480_, pos.f_82481_,
                (SoundEvent) AllSounds.DECOY_FLARE_TAIL.get(),
                SoundSource.NEUTRAL, 0.8f, 1.0f, false);
    }

    /**
     * Every decoy uses the flare texture; type only affects the sound.
     */
    @Override
    public ResourceLocation m_5478_(RVP_DecoyEntity entity) {
        return YwzjVehicle.modLocation("textures/entity/decoy_flare.png");
    }

}
