// Stand-in for Forge's ForgeRegistries (host): the game registries the mod looks entries up in.
package net.minecraftforge.registries;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * This stub exposes five registries; Forge's ForgeRegistries has a field for every registry it
 * manages.
 */
public class ForgeRegistries {
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = vanilla("entity_type");
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = vanilla("sound_event");
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = vanilla("particle_type");
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = vanilla("enchantment");
    public static final IForgeRegistry<Item> ITEMS = vanilla("item");

    private static <T> IForgeRegistry<T> vanilla(String name) {
        return RegistryManager.ACTIVE.getRegistry(ResourceKey.<T>m_135788_(new ResourceLocation("minecraft", name)));
    }
}
