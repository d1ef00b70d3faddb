// Stand-in for Minecraft's ParticleEngine (host): holds live particles grouped by render type, ticks them each
// client tick and drops the expired ones.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {
    private final ClientLevel level;
    private final TextureManager textureManager;
    private final Map<ParticleRenderType, Queue<Particle>> particles = new IdentityHashMap<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new IdentityHashMap<>();

    public ParticleEngine(ClientLevel level, TextureManager textureManager) {
        this.level = level;
        this.textureManager = textureManager;
    }

    /** add */
    public void m_107344_(Particle particle) {
        // Added at once and without a cap here, while Minecraft's engine queues new particles
        // until its next tick and keeps at most 16384 per render type, dropping the oldest.
        particles.computeIfAbsent(particle.m_7556_(), type -> new ArrayDeque<>()).add(particle);
    }

    /** tick (Minecraft's client tick calls it): each live particle ticks; the ones no longer alive go. */
    public void tick() {
        for (Queue<Particle> queue : List.copyOf(particles.values())) {
            for (Particle particle : List.copyOf(queue)) {
                particle.m_5989_();
            }
            queue.removeIf(particle -> !particle.m_107276_());
        }
    }

    /** register: the provider that makes particles of the type */
    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** createParticle: made by the provider registered for the options' type and added; null when none is */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle m_107370_(T options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.m_6012_());
        Particle particle = provider == null ? null : provider.m_6966_(options, level, x, y, z, xd, yd, zd);
        if (particle != null) {
            m_107344_(particle);
        }
        return particle;
    }

    /** Host side: the provider registered for the type, or null. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> ParticleProvider<T> provider(ParticleType<T> type) {
        return (ParticleProvider<T>) providers.get(type);
    }

    /** The live particles by render type (the mod reads this by reflection, as a mixin accessor would give). */
    public Map<ParticleRenderType, Queue<Particle>> getParticles() {
        return particles;
    }
}
