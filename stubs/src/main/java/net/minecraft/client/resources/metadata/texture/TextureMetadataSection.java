// Stand-in for Minecraft's TextureMetadataSection (host): a texture's blur and clamp flags.
package net.minecraft.client.resources.metadata.texture;

public class TextureMetadataSection {
    private final boolean blur;
    private final boolean clamp;

    public TextureMetadataSection(boolean blur, boolean clamp) {
        this.blur = blur;
        this.clamp = clamp;
    }
}
