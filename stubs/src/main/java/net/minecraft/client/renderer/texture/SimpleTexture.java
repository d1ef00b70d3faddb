// Stand-in for Minecraft's SimpleTexture (host): a texture loaded from a location through getTextureImage.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    private final ResourceLocation location;
    private TextureImage image;

    public SimpleTexture(ResourceLocation location) {
        this.location = location;
    }

    /** load: takes the image getTextureImage gives (nothing is uploaded) */
    @Override
    public void m_6704_(ResourceManager resources) throws IOException {
        image = m_6335_(resources);
    }

    /** getTextureImage: no file is read in the stand-in, so an empty image */
    protected TextureImage m_6335_(ResourceManager resources) {
        return new TextureImage(null, null);
    }

    @Override
    public void close() {
        if (image != null && image.image != null) {
            image.image.close();
        }
    }

    public static class TextureImage {
        private final TextureMetadataSection metadata;
        private final NativeImage image;

        public TextureImage(TextureMetadataSection metadata, NativeImage image) {
            this.metadata = metadata;
            this.image = image;
        }
    }
}
