// Stand-in for Minecraft's FileToIdConverter (host): maps ids to files under a folder with an extension, and back.
package net.minecraft.resources;

import java.util.Map;

import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class FileToIdConverter {
    private final String prefix;
    private final String extension;

    public FileToIdConverter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    /** json: files PREFIX/*.json */
    public static FileToIdConverter m_246568_(String prefix) {
        return new FileToIdConverter(prefix, ".json");
    }

    /** fileToId */
    public ResourceLocation m_245273_(ResourceLocation file) {
        String path = file.m_135815_();
        return new ResourceLocation(file.m_135827_(), path.substring(prefix.length() + 1, path.length() - extension.length()));
    }

    /** listMatchingResources */
    public Map<ResourceLocation, Resource> m_214159_(ResourceManager manager) {
        return manager.m_214159_(prefix, id -> id.m_135815_().endsWith(extension));
    }
}
