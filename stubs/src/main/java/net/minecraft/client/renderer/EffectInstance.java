// Stand-in for Minecraft's EffectInstance (host): a post-effect program holding its uniforms.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;

import net.minecraft.server.packs.resources.ResourceManager;

public class EffectInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public EffectInstance(ResourceManager resources, String name) {
        this.name = name;
    }

    /** safeGetUniform: a uniform of the program, made on first use */
    public AbstractUniform m_108960_(String name) {
        // Any name gets a uniform here, while Minecraft's returns a shared dummy uniform for a
        // name the program lacks.
        return uniforms.computeIfAbsent(name, Uniform::new);
    }

    @Override
    public void close() {
    }
}
