// Stand-in for Minecraft's EntityType (host): names a kind of entity, its box size and tracking range, and
// makes new ones through its factory.
package net.minecraft.world.entity;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = new EntityType<>("minecraft:player");
    /** ARMOR_STAND (no stand-in armor stand class: it cannot be created) */
    public static final EntityType<?> f_20529_ = new EntityType<>("minecraft:armor_stand", null, 0.5F, 1.975F, 10);
    /** MARKER */
    public static final EntityType<Marker> f_147036_ = new EntityType<>("minecraft:marker", Marker::new, 0.0F, 0.0F, 0);

    private final String id;
    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;

    public EntityType(String id) {
        this(id, null, 0.6F, 1.8F, 32);
    }

    public EntityType(String id, EntityFactory<T> factory, float width, float height, int clientTrackingRange) {
        this.id = id;
        this.factory = factory;
        this.dimensions = EntityDimensions.m_20395_(width, height);
        this.clientTrackingRange = clientTrackingRange;
    }

    /** Host side: the vanilla types the entity type registry starts with. */
    public static List<EntityType<?>> builtIn() {
        return List.of(f_20532_, f_20529_, f_147036_);
    }

    /** getKey */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return BuiltInRegistries.f_256780_.m_7981_(type);
    }

    /** create(level): a new entity of this type, or null if this type cannot be made. */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    /** clientTrackingRange, in chunks */
    public int m_20681_() {
        return clientTrackingRange;
    }

    /** getDimensions */
    public EntityDimensions m_20680_() {
        return dimensions;
    }

    @Override
    public String toString() {
        return id;
    }

    /** Builder: what the mods register their entity types with. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private java.util.function.BiFunction<net.minecraftforge.network.PlayMessages.SpawnEntity, Level, T> customClientFactory;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized */
        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** clientTrackingRange, in chunks */
        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        /** updateInterval */
        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        /** Forge: the factory the client uses for the spawn message. */
        public Builder<T> setCustomClientFactory(java.util.function.BiFunction<net.minecraftforge.network.PlayMessages.SpawnEntity, Level, T> factory) {
            this.customClientFactory = factory;
            return this;
        }

        /** build */
        public EntityType<T> m_20712_(String name) {
            // Build keeps only the factory, size and tracking range and drops the category, update
            // interval and custom client factory, whereas Minecraft's EntityType keeps all of
            // them.
            return new EntityType<>(name, factory, width, height, clientTrackingRange);
        }
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        /** create */
        T m_20721_(EntityType<T> type, Level level);
    }
}
