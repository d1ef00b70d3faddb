/*
 * Draws the gunner entity with the vanilla player model, scaled down a little and wearing a
 * default player skin picked from the entity's UUID.
 */
package org.zenmerio.rvp.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

import org.zenmerio.rvp.entity.gunner.GunnerEntity;

public class GunnerRenderer extends LivingEntityRenderer<GunnerEntity, PlayerModel<GunnerEntity>> {

    public GunnerRenderer(EntityRendererProvider.Context context) {
        // The true flag builds the slim-arm model variant, and 0.5F is the shadow radius passed to
        // the parent renderer.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.5F);
    }

    @Override
    public void m_7392_(GunnerEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Scale to 15/16 (0.9375) of the player model size.
        poseStack.m_85841_(0.9375F, 0.9375F, 0.9375F);
        // The scale goes on before the parent draws, so all of its geometry is shrunk; a figure
        // 1.8 blocks tall comes out at about 1.69 blocks.
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    @Override
    protected boolean m_6512_(GunnerEntity entity) {
        // Returns true for every gunner, whatever its state.
        return true;
    }

    @Override
    public ResourceLocation m_5478_(GunnerEntity entity) {
        // Because the skin comes from the UUID, a given gunner gets the same skin every frame.
        return DefaultPlayerSkin.m_118627_(entity.m_20148_());
    }
}
