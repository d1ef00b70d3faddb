// Stand-in for Forge's RegistryObject (host): a registry entry that resolves once registration has run.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<T> key;
    private final IForgeRegistry<? super T> registry;
    private T value;

    RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<? super T>> registryKey, IForgeRegistry<? super T> registry) {
        this.name = name;
        this.key = keyOf(registryKey, name);
        this.registry = registry;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> keyOf(ResourceKey<? extends Registry<? super T>> registryKey, ResourceLocation name) {
        return (ResourceKey<T>) ResourceKey.m_135785_((ResourceKey<Registry<Object>>) (ResourceKey<?>) registryKey, name);
    }

    @SuppressWarnings("unchecked")
    void updateReference() {
        value = (T) registry.getValue(name);
    }

    @Override
    public T get() {
        // Resolves lazily here; Forge's get() reads only the value already set by its update.
        if (value == null) {
            updateReference();
        }
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + name);
        }
        return value;
    }

    public boolean isPresent() {
        // Forge checks only the resolved value, not the registry.
        return value != null || registry.containsKey(name);
    }

    public ResourceLocation getId() {
        return name;
    }

    public ResourceKey<T> getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
