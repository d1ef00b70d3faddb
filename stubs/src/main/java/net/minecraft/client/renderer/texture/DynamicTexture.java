// Stand-in for Minecraft's DynamicTexture (host): a texture over an image held in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        // Nothing is uploaded here, though the game's constructor uploads the image at once.
        this.pixels = pixels;
    }

    @Override
    public void m_6704_(ResourceManager resources) {
    }

    /** upload */
    public void m_117985_() {
    }

    /** getPixels */
    public NativeImage m_117991_() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
