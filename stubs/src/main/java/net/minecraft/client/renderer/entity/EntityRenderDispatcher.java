// Stand-in for Minecraft's EntityRenderDispatcher (host): hands out the entity renderers registered at client setup
// (one that draws nothing for other types, a living one for living entities) and draws an entity through its own;
// shadows, flames and hit boxes are not drawn.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class EntityRenderDispatcher {
    private final EntityRenderer<Entity> fallback;
    private final EntityRenderer<LivingEntity> livingFallback;
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private boolean renderHitBoxes;

    public EntityRenderDispatcher() {
        fallback = new EntityRenderer<>(new EntityRendererProvider.Context(this)) {
            @Override
            public ResourceLocation m_5478_(Entity entity) {
                return null;
            }
        };
        livingFallback = new LivingEntityRenderer<>(new EntityRendererProvider.Context(this), null, 0.0F) {
            @Override
            public ResourceLocation m_5478_(LivingEntity entity) {
                return null;
            }
        };
    }

    /** Host side: the renderer provider a mod registered for the type (Forge's EntityRenderersEvent). */
    public void register(EntityType<?> type, EntityRendererProvider<?> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    /** getRenderer: the registered renderer of the entity's type, made on first use; one that draws nothing for others */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        EntityRendererProvider<?> provider = providers.get(entity.m_6095_());
        if (provider == null) {
            return entity instanceof LivingEntity ? (EntityRenderer<? super T>) (EntityRenderer<?>) livingFallback : fallback;
        }
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.m_6095_(),
                type -> provider.m_174009_(new EntityRendererProvider.Context(this)));
    }

    /** shouldRender: as the entity's renderer decides */
    public <T extends Entity> boolean m_114397_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return m_114382_(entity).m_5523_(entity, frustum, camX, camY, camZ);
    }

    /** render: the entity's renderer draws it with the pose moved to the entity (x, y, z from the camera). */
    public <T extends Entity> void m_114384_(T entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        poseStack.m_85836_();
        // The renderer's render offset is not added to this translation as the game adds it, so a
        // renderer that shifts its entity draws it unshifted.
        poseStack.m_85837_(x, y, z);
        try {
            m_114382_(entity).m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
        } finally {
            poseStack.m_85849_();
        }
    }

    /** cameraOrientation: the main camera's rotation */
    public Quaternionf m_253208_() {
        return Minecraft.m_91087_().f_91063_.m_109153_().m_253121_();
    }

    /** shouldRenderHitBoxes */
    public boolean m_114377_() {
        // Always false in this stub, as nothing sets the field; the game turns it on with the F3+B
        // debug key.
        return renderHitBoxes;
    }
}
