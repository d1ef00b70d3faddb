// Stand-in for Minecraft's SimpleParticleType (host): a particle type without parameters.
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.network.FriendlyByteBuf;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private static final Deserializer<SimpleParticleType> DESERIALIZER = new Deserializer<>() {
        @Override
        public SimpleParticleType m_5739_(ParticleType<SimpleParticleType> type, StringReader reader) {
            return (SimpleParticleType) type;
        }

        @Override
        public SimpleParticleType m_6507_(ParticleType<SimpleParticleType> type, FriendlyByteBuf buf) {
            return (SimpleParticleType) type;
        }
    };
    private final String name;
    private final Codec<SimpleParticleType> codec = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(SimpleParticleType input, DynamicOps<T> ops, T prefix) {
            // Ignores the prefix and always gives an empty map, where Minecraft's unit codec
            // merges its empty map into the prefix.
            return DataResult.success(ops.emptyMap());
        }

        @Override
        public <T> DataResult<SimpleParticleType> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(SimpleParticleType.this);
        }
    };

    public SimpleParticleType(String name, boolean overrideLimiter) {
        super(overrideLimiter, DESERIALIZER);
        this.name = name;
    }

    @Override
    public SimpleParticleType m_6012_() {
        return this;
    }

    @Override
    public Codec<SimpleParticleType> m_7652_() {
        return codec;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
    }

    @Override
    public String m_5942_() {
        return name;
    }
}
