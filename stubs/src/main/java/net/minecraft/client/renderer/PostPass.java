// Stand-in for Minecraft's PostPass (host): one post-processing pass from an input to an output target.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.util.function.IntSupplier;

import org.joml.Matrix4f;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.server.packs.resources.ResourceManager;

public class PostPass implements AutoCloseable {
    private final String name;
    private final EffectInstance effect;
    public final RenderTarget f_110052_;
    public final RenderTarget f_110053_;
    private Matrix4f shaderOrthoMatrix;

    public PostPass(ResourceManager resources, String name, RenderTarget inTarget, RenderTarget outTarget) throws IOException {
        this.name = name;
        this.effect = new EffectInstance(resources, name);
        this.f_110052_ = inTarget;
        this.f_110053_ = outTarget;
    }

    /** addAuxAsset */
    public void m_110069_(String name, IntSupplier textureId, int width, int height) {
    }

    /** setOrthoMatrix */
    public void m_253214_(Matrix4f matrix) {
        this.shaderOrthoMatrix = matrix;
    }

    /** getEffect */
    public EffectInstance m_110074_() {
        return effect;
    }

    /** getName */
    public String m_173046_() {
        return name;
    }

    @Override
    public void close() {
        effect.close();
    }
}
