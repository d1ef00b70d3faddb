// Stand-in for Minecraft's ResourceKey (host): a registry id plus an element id, interned.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceKey<T> {
    /**
     * Keeps every key ever made, where Minecraft's intern map holds its keys only weakly, so
     * unused ones can be collected.
     */
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private static final ResourceLocation ROOT = new ResourceLocation("minecraft", "root");
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, ResourceLocation location) {
        ResourceLocation registryName = registry.location;
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + " / " + location,
                key -> new ResourceKey<>(registryName, location));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<net.minecraft.core.Registry<T>> m_135788_(ResourceLocation location) {
        return (ResourceKey<net.minecraft.core.Registry<T>>) VALUES.computeIfAbsent(ROOT + " / " + location,
                key -> new ResourceKey<>(ROOT, location));
    }

    public ResourceLocation m_135782_() {
        return location;
    }

    /** Mojang name of m_135782_, as some files call it. */
    public ResourceLocation location() {
        return location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
