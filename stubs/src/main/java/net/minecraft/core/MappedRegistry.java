// Stand-in for Minecraft's MappedRegistry (host): an insertion-ordered id-to-value map with a default value.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** Host side: registers a value under an id; an id is registered once. */
    public synchronized T register(ResourceLocation id, T value) {
        // Only a repeated id is refused here, while Minecraft also refuses every registration once
        // the registry is frozen, and nothing freezes this one.
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** Host side: the value under an id, or the default value. */
    public T get(ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    @Override
    public Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public HolderGetter<T> m_255303_() {
        return resourceKey -> Optional.ofNullable(byId.get(resourceKey.m_135782_()))
                .map(value -> new Holder.Reference<>(resourceKey, value));
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
