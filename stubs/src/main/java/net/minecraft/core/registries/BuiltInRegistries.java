// Stand-in for Minecraft's BuiltInRegistries (host): the block and entity type registries, filled with the
// stand-in blocks and entity types; Forge registration adds to them through MappedRegistry.register.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Unlike Minecraft's BuiltInRegistries, which holds many registries, only the block and entity
 * type registries exist here.
 */
public class BuiltInRegistries {
    /** BLOCK */
    public static final DefaultedRegistry<Block> f_256975_ = blocks();
    /** ENTITY_TYPE */
    public static final DefaultedRegistry<EntityType<?>> f_256780_ = entityTypes();

    private static DefaultedRegistry<Block> blocks() {
        MappedRegistry<Block> registry = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("block")),
                new ResourceLocation("air"));
        for (Block block : Blocks.all()) {
            registry.register(new ResourceLocation(block.name()), block);
        }
        return registry;
    }

    private static DefaultedRegistry<EntityType<?>> entityTypes() {
        MappedRegistry<EntityType<?>> registry = new MappedRegistry<>(
                ResourceKey.m_135788_(new ResourceLocation("entity_type")), new ResourceLocation("pig"));
        for (EntityType<?> type : EntityType.builtIn()) {
            registry.register(new ResourceLocation(type.toString()), type);
        }
        return registry;
    }
}
