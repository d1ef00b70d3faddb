// Stand-in for Minecraft's ParticleType (host): a kind of particle with its deserializer and codec.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;
    private final ParticleOptions.Deserializer<T> deserializer;

    protected ParticleType(boolean overrideLimiter, ParticleOptions.Deserializer<T> deserializer) {
        this.overrideLimiter = overrideLimiter;
        this.deserializer = deserializer;
    }

    /** codec */
    public abstract Codec<T> m_7652_();
}
