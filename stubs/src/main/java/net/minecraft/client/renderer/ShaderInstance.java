// Stand-in for Minecraft's ShaderInstance (host): a shader program read from its JSON (its programs must exist),
// holding its uniforms and samplers; GL does nothing.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
    private final Set<String> declaredUniforms = new LinkedHashSet<>();
    private final Set<String> declaredSamplers = new LinkedHashSet<>();

    /** Reads shaders/core/[path].json of the location's namespace and opens the vertex and fragment programs it
     * names, as the game does; a missing file throws. The uniforms and samplers it declares are kept. */
    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        this.vertexFormat = format;
        JsonObject json;
        try (Reader reader = new InputStreamReader(provider.m_215595_(new ResourceLocation(location.m_135827_(),
                "shaders/core/" + location.m_135815_() + ".json")), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader " + location, e);
        }
        for (String[] program : new String[][] {{"vertex", ".vsh"}, {"fragment", ".fsh"}}) {
            ResourceLocation id = new ResourceLocation(json.get(program[0]).getAsString());
            provider.m_215595_(new ResourceLocation(id.m_135827_(), "shaders/core/" + id.m_135815_() + program[1])).close();
        }
        if (json.has("uniforms")) {
            // Only the names are kept; the type, count and default values the game reads from each
            // entry are dropped, so no uniform starts at its declared value.
            json.getAsJsonArray("uniforms").forEach(uniform -> declaredUniforms.add(uniform.getAsJsonObject().get("name").getAsString()));
        }
        if (json.has("samplers")) {
            json.getAsJsonArray("samplers").forEach(sampler -> declaredSamplers.add(sampler.getAsJsonObject().get("name").getAsString()));
        }
    }

    /** Host side: the uniforms the program file declares. */
    public Set<String> declaredUniforms() {
        return Collections.unmodifiableSet(declaredUniforms);
    }

    /** Host side: the samplers the program file declares. */
    public Set<String> declaredSamplers() {
        return Collections.unmodifiableSet(declaredSamplers);
    }

    /** Host side: a built-in program (no file behind it). */
    ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.vertexFormat = format;
    }

    /** getUniform: a uniform of the program, made on first use */
    public Uniform m_173348_(String name) {
        // A name the program does not declare still gets a fresh uniform here; the game's
        // getUniform gives null for it.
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
