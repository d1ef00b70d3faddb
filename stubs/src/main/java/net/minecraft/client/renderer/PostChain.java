// Stand-in for Minecraft's PostChain (host): a post-effect chain holding its named targets; processing does nothing.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final ResourceLocation name;
    private final List<PostPass> passes = new ArrayList<>();
    private final Map<String, RenderTarget> customRenderTargets = new HashMap<>();

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screenTarget, ResourceLocation name)
            throws IOException {
        // The chain's JSON is never read, so no pass is added and the texture and resource
        // managers go unused; the game builds its passes from that file here.
        this.screenTarget = screenTarget;
        this.name = name;
    }

    /** getTempTarget: a target of the screen's size, made on first use */
    public RenderTarget m_110036_(String name) {
        return customRenderTargets.computeIfAbsent(name,
                key -> new TextureTarget(screenTarget.f_83915_, screenTarget.f_83916_, true, false));
    }

    /** resize */
    public void m_110025_(int width, int height) {
        customRenderTargets.clear();
    }

    /** process */
    public void m_110023_(float partialTick) {
    }

    @Override
    public void close() {
        passes.forEach(PostPass::close);
        customRenderTargets.values().forEach(RenderTarget::m_83930_);
    }
}
