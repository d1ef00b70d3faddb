/*
 * Defines the settings for a tracer ghost particle: an RGB colour, a width, a length and a unit
 * direction vector. Every path that builds one, whether the CODEC, the text reader, the buffer
 * reader or a direct call, ends in the compact constructor, so each instance holds a normalized
 * direction and clamped sizes. m_7711_ and m_6507_ form a matching binary write/read pair, and
 * m_5942_ prints text in the layout m_5739_ parses.
 */
package org.zenmerio.rvp.all;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import javax.annotation.Nonnull;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.registries.ForgeRegistries;

public record RVP_TracerGhostOptions(float r, float g, float b, float width, float length, double dirX, double dirY, double dirZ) implements ParticleOptions {

    /**
     * Decoding goes through the canonical constructor, so a decoded value is normalized and
     * clamped just as a built one is.
     */
    public static final Codec<RVP_TracerGhostOptions> CODEC = RecordCodecBuilder.create(builder -> builder.group(
            Codec.FLOAT.fieldOf("r").forGetter(RVP_TracerGhostOptions::r),
            Codec.FLOAT.fieldOf("g").forGetter(RVP_TracerGhostOptions::g),
            Codec.FLOAT.fieldOf("b").forGetter(RVP_TracerGhostOptions::b),
            Codec.FLOAT.fieldOf("width").forGetter(RVP_TracerGhostOptions::width),
            Codec.FLOAT.fieldOf("length").forGetter(RVP_TracerGhostOptions::length),
            Codec.DOUBLE.fieldOf("dir_x").forGetter(RVP_TracerGhostOptions::dirX),
            Codec.DOUBLE.fieldOf("dir_y").forGetter(RVP_TracerGhostOptions::dirY),
            Codec.DOUBLE.fieldOf("dir_z").forGetter(RVP_TracerGhostOptions::dirZ)
    ).apply(builder, RVP_TracerGhostOptions::new));

    public static final ParticleOptions.Deserializer<RVP_TracerGhostOptions> DESERIALIZER = new ParticleOptions.Deserializer<>() {
        @Nonnull
        @Override
        public RVP_TracerGhostOptions m_5739_(@Nonnull ParticleType<RVP_TracerGhostOptions> type, @Nonnull StringReader reader) throws CommandSyntaxException {
            // A space must come before each of the eight numbers, matching the separators m_5942_
            // prints after the type key; a missing space or bad number throws
            // CommandSyntaxException.
            reader.expect(' ');
            float r = reader.readFloat();
            reader.expect(' ');
            float g = reader.readFloat();
            reader.expect(' ');
            float b = reader.readFloat();
            reader.expect(' ');
            float width = reader.readFloat();
            reader.expect(' ');
            float length = reader.readFloat();
            reader.expect(' ');
            double dirX = reader.readDouble();
            reader.expect(' ');
            double dirY = reader.readDouble();
            reader.expect(' ');
            double dirZ = reader.readDouble();
            return new RVP_TracerGhostOptions(r, g, b, width, length, dirX, dirY, dirZ);
        }

        @Nonnull
        @Override
        public RVP_TracerGhostOptions m_6507_(@Nonnull ParticleType<RVP_TracerGhostOptions> type, @Nonnull FriendlyByteBuf buffer) {
            // The buffer carries no field tags, so this must read in m_7711_'s exact order: five
            // floats, then three doubles. Java evaluates the arguments left to right.
            return new RVP_TracerGhostOptions(
                    buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                    buffer.readFloat(), buffer.readFloat(),
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble()
            );
        }
    };

    // 规范化方向向量
    public RVP_TracerGhostOptions {
        // For example, (3, 0, 4) has length 5 and becomes (0.6, 0, 0.8).
        double len = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        // A near-zero vector cannot be divided safely, so it falls back to straight up, (0, 1, 0).
        if (len < 1.0e-6) {
            dirX = 0.0;
            dirY = 1.0;
            dirZ = 0.0;
        } else {
            dirX /= len;
            dirY /= len;
            dirZ /= len;
        }

        // The limits are width 0.01 to 0.5 and length 0.5 to 8, so a width of 2.0 becomes 0.5 and
        // a length of 0.1 becomes 0.5.
        width = Math.max(0.01F, Math.min(width, 0.5F));
        length = Math.max(0.5F, Math.min(length, 8.0F));
    }

    @Override
    public ParticleType<?> m_6012_() {
        return RVP_Particles.TRACER_GHOST.get();
    }

    @Override
    public void m_7711_(FriendlyByteBuf buffer) {
        // Any change to this order must be mirrored in m_6507_.
        buffer.writeFloat(r);
        buffer.writeFloat(g);
        buffer.writeFloat(b);
        buffer.writeFloat(width);
        buffer.writeFloat(length);
        buffer.writeDouble(dirX);
        buffer.writeDouble(dirY);
        buffer.writeDouble(dirZ);
    }

    @Nonnull
    @Override
    public String m_5942_() {
        // Locale.ROOT keeps '.' as the decimal mark so m_5739_ can parse the text under any
        // default locale. %f keeps six decimals, so tiny values round.
        return String.format(Locale.ROOT, "%s %f %f %f %f %f %f %f %f",
                ForgeRegistries.PARTICLE_TYPES.getKey(this.m_6012_()),
                r, g, b, width, length, dirX, dirY, dirZ);
    }
}
