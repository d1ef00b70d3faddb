// Stand-in for Minecraft's MultiPackResourceManager (host): reads a list of packs of one type; a later pack
// overrides an earlier one.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements CloseableResourceManager {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        // No pack filter sections are read here, whereas in Minecraft a pack's metadata filter can
        // hide files of the packs below it.
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> stream = packs.get(i).m_214146_(type, id);
            if (stream != null) {
                return Optional.of(new Resource(packs.get(i), stream));
            }
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        m_214160_(path, filter).forEach((id, stack) -> out.put(id, stack.get(stack.size() - 1)));
        return out;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> m_214160_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> out = new TreeMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.m_5698_(type)) {
                pack.m_8031_(type, namespace, path, (id, stream) -> {
                    if (filter.test(id)) {
                        out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(pack, stream));
                    }
                });
            }
        }
        return out;
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
