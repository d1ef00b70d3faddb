// Stand-in for Minecraft's TextureManager (host): textures by location; registering loads them.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** register: the texture is loaded; one that fails to load is still kept */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        try {
            // Any other exception escapes as it is, where the game wraps it in a crash report.
            texture.m_6704_(resourceManager);
        } catch (IOException e) {
            // the real manager falls back to the missing texture; here the texture stays as it is
        }
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** register(prefix, texture): under "dynamic/prefix_N" */
    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int count = prefixRegister.merge(prefix, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation(String.format(Locale.ROOT, "dynamic/%s_%d", prefix, count));
        m_118495_(location, texture);
        return location;
    }

    /** getTexture: made as a SimpleTexture on first use */
    public AbstractTexture m_118506_(ResourceLocation location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            texture = new SimpleTexture(location);
            m_118495_(location, texture);
        }
        return texture;
    }

    /** getTexture(location, default) */
    public AbstractTexture m_174786_(ResourceLocation location, AbstractTexture fallback) {
        return byPath.getOrDefault(location, fallback);
    }

    /** release */
    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
