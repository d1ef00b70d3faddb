/*
 * Maps a texture index to one of sixteen cook-off particle textures and to a matching render type,
 * wrapping any index into range. The render types are built once when the class loads, one per
 * texture. Each one turns off depth writes and binds its texture before drawing, and turns depth
 * writes back on afterwards.
 */
package org.zenmerio.rvp.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.zenmerio.rvp.RVP_MOD;

@OnlyIn(Dist.CLIENT)
public final class RVP_WreckCookoffParticleTextures {
    private static final String DIRECTORY = "textures/wreck_cookoff/particle/";
    private static final String[] FILE_NAMES = {
            "flame_somke_01.png",
            "flame_somke_02.png",
            "flame_somke_03.png",
            "flame_somke_04.png",
            "flame_somke_05.png",
            "flame_somke_06.png",
            "flame_somke_07.png",
            "flame_somke_08.png",
            "flame_somke_09.png",
            "flame_somke_010.png",
            "flame_somke_011.png",
            "flame_somke_012.png",
            "flame_somke_013.png",
            "flame_somke_014.png",
            "flame_somke_015.png",
            "flame_somke_016.png"
    };
    /**
     * Must stay below FILE_NAMES: static fields start in the order they are written, so moving
     * this line up would make createRenderTypes read a null array.
     */
    private static final ParticleRenderType[] RENDER_TYPES = createRenderTypes();

    private RVP_WreckCookoffParticleTextures() {
    }

    public static int count() {
        return FILE_NAMES.length;
    }

    /**
     * floorMod keeps the result between 0 and 15 even for negative input, so -1 gives 15 and 17
     * gives 1.
     */
    public static int normalizeIndex(final int textureIndex) {
        return Math.floorMod(textureIndex, FILE_NAMES.length);
    }

    public static ResourceLocation location(final int textureIndex) {
        return RVP_MOD.modLocation(DIRECTORY + FILE_NAMES[normalizeIndex(textureIndex)]);
    }

    public static ParticleRenderType renderType(final int textureIndex) {
        return RENDER_TYPES[normalizeIndex(textureIndex)];
    }

    /**
     * Asks the random source for a value, passing the texture count.
     */
    public static int randomIndex(final RandomSource random) {
        return random.m_188503_(FILE_NAMES.length);
    }

    /**
     * Builds one render type for each texture, in array order, so renderType(i) matches
     * location(i).
     */
    private static ParticleRenderType[] createRenderTypes() {
        final ParticleRenderType[] types = new ParticleRenderType[FILE_NAMES.length];
        for (int i = 0; i < FILE_NAMES.length; i++) {
            types[i] = createRenderType(location(i));
        }
        return types;
    }

    private static ParticleRenderType createRenderType(final ResourceLocation texture) {
        return new ParticleRenderType() {
            @Override
            public void m_6505_(final BufferBuilder builder, final TextureManager textureManager) {
                // Depth writes stay off while this texture's quads are drawn, and are turned back
                // on after the draw.
                RenderSystem.depthMask(false);
                RenderSystem.setShaderTexture(0, texture);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
            }

            @Override
            public void m_6294_(final Tesselator tesselator) {
                tesselator.m_85914_();
                // Turns depth writes back on so that later rendering is not left without them.
                RenderSystem.depthMask(true);
            }

            @Override
            public String toString() {
                // The texture location is part of the name, so each render type can be told apart.
                return "RVP_WRECK_COOKOFF_TEXTURE_" + texture;
            }
        };
    }
}
