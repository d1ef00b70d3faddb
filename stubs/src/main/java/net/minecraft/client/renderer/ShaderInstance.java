// Stand-in for Minecraft's ShaderInstance (host): a shader program holding its uniforms and samplers; GL does nothing.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        this.vertexFormat = format;
    }

    /** Host side: a built-in program (no file behind it). */
    ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.vertexFormat = format;
    }

    /** getUniform: a uniform of the program, made on first use */
    public Uniform m_173348_(String name) {
        return uniforms.computeIfAbsent(name, Uniform::new);
    }

    /** safeGetUniform */
    public AbstractUniform m_173356_(String name) {
        return m_173348_(name);
    }

    /** setSampler */
    public void m_173350_(String name, Object texture) {
        samplers.put(name, texture);
    }

    /** apply */
    public void m_173363_() {
    }

    /** clear */
    public void m_173362_() {
    }

    @Override
    public void close() {
    }
}
