// Stand-in for Forge's RenderLivingEvent (host): posted around drawing a living entity.
package net.minecraftforge.client.event;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderLivingEvent<T extends LivingEntity, M extends EntityModel<T>> extends Event {
    private final T entity;
    private final float partialTick;

    /**
     * Carries only the entity and partial tick; Forge's event also gives the renderer, pose stack,
     * buffer source and packed light.
     */
    protected RenderLivingEvent(T entity, float partialTick) {
        this.entity = entity;
        this.partialTick = partialTick;
    }

    public T getEntity() {
        return entity;
    }

    public float getPartialTick() {
        return partialTick;
    }

    /** Cancel it to skip drawing the entity. */
    @Cancelable
    public static class Pre<T extends LivingEntity, M extends EntityModel<T>> extends RenderLivingEvent<T, M> {
        public Pre(T entity, float partialTick) {
            super(entity, partialTick);
        }
    }

    public static class Post<T extends LivingEntity, M extends EntityModel<T>> extends RenderLivingEvent<T, M> {
        public Post(T entity, float partialTick) {
            super(entity, partialTick);
        }
    }
}
