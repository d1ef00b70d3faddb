// Stand-in for Minecraft's ParticleEngine (host): holds live particles grouped by render type and ticks them.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureManager;

public class ParticleEngine {
    private final ClientLevel level;
    private final TextureManager textureManager;
    private final Map<ParticleRenderType, Queue<Particle>> particles = new IdentityHashMap<>();

    public ParticleEngine(ClientLevel level, TextureManager textureManager) {
        this.level = level;
        this.textureManager = textureManager;
    }

    /** add */
    public void m_107344_(Particle particle) {
        particles.computeIfAbsent(particle.m_7556_(), type -> new ArrayDeque<>()).add(particle);
    }

    /** The live particles by render type (the mod reads this by reflection, as a mixin accessor would give). */
    public Map<ParticleRenderType, Queue<Particle>> getParticles() {
        return particles;
    }
}
