// Stand-in for Minecraft's AbstractTexture (host): a texture with an id; GL does nothing.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;

    private int id = -1;
    private boolean blur;
    private boolean mipmap;

    /** setFilter */
    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    /** getId: a fresh id on first use */
    public int m_117963_() {
        if (id == -1) {
            // Ids come from a counter starting at 1, and close never frees one, unlike the game's
            // GL texture ids.
            id = nextId++;
        }
        return id;
    }

    /** load */
    public abstract void m_6704_(ResourceManager resources) throws IOException;

    /** bind */
    public void m_117966_() {
    }

    @Override
    public void close() {
    }
}
