// Stand-in for Minecraft's ResourceManager (host): the resources of a stack of packs, later packs on top.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** listResources: the top file of each id under the path folder that passes the filter. */
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);

    /** listResourceStacks: every pack's file of each such id, bottom pack first. */
    Map<ResourceLocation, List<Resource>> m_214160_(String path, Predicate<ResourceLocation> filter);

    /** The manager without packs. */
    enum Empty implements ResourceManager {
        INSTANCE;

        @Override
        public java.util.Optional<Resource> m_213713_(ResourceLocation id) {
            return java.util.Optional.empty();
        }

        @Override
        public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
            return Map.of();
        }

        @Override
        public Map<ResourceLocation, List<Resource>> m_214160_(String path, Predicate<ResourceLocation> filter) {
            return Map.of();
        }
    }
}
