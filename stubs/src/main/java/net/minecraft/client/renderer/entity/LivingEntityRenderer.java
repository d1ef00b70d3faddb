// Stand-in for Minecraft's LivingEntityRenderer (host): a renderer with a model; drawing does nothing but post
// Forge's RenderLivingEvent around it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    private final M model;

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        // The shadow radius is dropped, where the game keeps it for the entity's shadow.
        this.model = model;
    }

    /** render: as Forge's, RenderLivingEvent.Pre first (a cancel draws nothing), then Post. */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (!MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<T, M>(entity, partialTick))) {
            MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<T, M>(entity, partialTick));
        }
    }
}
