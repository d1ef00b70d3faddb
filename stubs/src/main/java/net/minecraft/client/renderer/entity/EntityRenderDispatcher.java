// Stand-in for Minecraft's EntityRenderDispatcher (host): hands out entity renderers (none registered: one that draws nothing).
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final EntityRenderer<Entity> fallback;
    private boolean renderHitBoxes;

    public EntityRenderDispatcher() {
        fallback = new EntityRenderer<>(new EntityRendererProvider.Context(this)) {
            @Override
            public ResourceLocation m_5478_(Entity entity) {
                return null;
            }
        };
    }

    /** getRenderer: no renderers are registered in the stand-in, so one that draws nothing */
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return fallback;
    }

    /** cameraOrientation: the main camera's rotation */
    public Quaternionf m_253208_() {
        return Minecraft.m_91087_().f_91063_.m_109153_().m_253121_();
    }

    /** shouldRenderHitBoxes */
    public boolean m_114377_() {
        return renderHitBoxes;
    }
}
