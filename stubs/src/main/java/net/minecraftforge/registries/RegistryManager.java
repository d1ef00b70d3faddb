// Stand-in for Forge's RegistryManager (host): every registry by name, made on first use.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryManager {
    public static final RegistryManager ACTIVE = new RegistryManager();

    private final Map<ResourceLocation, ForgeRegistry<?>> registries = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <V> ForgeRegistry<V> getRegistry(ResourceKey<? extends Registry<V>> key) {
        // Unknown names make a new empty registry here; Forge's RegistryManager returns null for a
        // registry it does not hold.
        return (ForgeRegistry<V>) registries.computeIfAbsent(key.m_135782_(),
                name -> new ForgeRegistry<>((ResourceKey<Registry<V>>) key));
    }

    @SuppressWarnings("unchecked")
    public synchronized <V> ForgeRegistry<V> getRegistry(ResourceLocation name) {
        return getRegistry((ResourceKey<Registry<V>>) (ResourceKey<?>) ResourceKey.m_135788_(name));
    }

    public synchronized List<ForgeRegistry<?>> registries() {
        return new ArrayList<>(registries.values());
    }
}
