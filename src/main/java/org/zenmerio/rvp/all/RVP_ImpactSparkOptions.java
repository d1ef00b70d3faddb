/*
 * Carries the parameters of one impact-spark particle: color, size, a direction, speed, spread and
 * lifetime. Every path that builds a value, whether the Codec, the space-separated text parser,
 * the byte-buffer reader or direct construction, goes through the compact constructor, which
 * normalizes the direction and clamps size, speed, spread and lifetime. The buffer writer and
 * reader must keep the same ten-field order, and the text form written by m_5942_ lists the fields
 * in the order the text parser reads them.
 */
package org.zenmerio.rvp.all;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 冲击火花粒子的参数。
 */
public record RVP_ImpactSparkOptions(float r, float g, float b, float size,
                                     double dirX, double dirY, double dirZ,
                                     double speed, float spread, int lifetime) implements ParticleOptions {
    /**
     * 序列化用的 Codec。
     */
    public static final Codec<RVP_ImpactSparkOptions> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.FLOAT.fieldOf("r").forGetter(RVP_ImpactSparkOptions::r),
                    Codec.FLOAT.fieldOf("g").forGetter(RVP_ImpactSparkOptions::g),
                    Codec.FLOAT.fieldOf("b").forGetter(RVP_ImpactSparkOptions::b),
                    Codec.FLOAT.fieldOf("size").forGetter(RVP_ImpactSparkOptions::size),
                    Codec.DOUBLE.fieldOf("dir_x").forGetter(RVP_ImpactSparkOptions::dirX),
                    Codec.DOUBLE.fieldOf("dir_y").forGetter(RVP_ImpactSparkOptions::dirY),
                    Codec.DOUBLE.fieldOf("dir_z").forGetter(RVP_ImpactSparkOptions::dirZ),
                    Codec.DOUBLE.fieldOf("speed").forGetter(RVP_ImpactSparkOptions::speed),
                    Codec.FLOAT.fieldOf("spread").forGetter(RVP_ImpactSparkOptions::spread),
                    Codec.INT.fieldOf("lifetime").forGetter(RVP_ImpactSparkOptions::lifetime)
            ).apply(instance, RVP_ImpactSparkOptions::new));

    /**
     * 命令与网络包的反序列化器。
     */
    public static final ParticleOptions.Deserializer<RVP_ImpactSparkOptions> DESERIALIZER =
            new ParticleOptions.Deserializer<>() {
                @Override
                public RVP_ImpactSparkOptions m_5739_(ParticleType<RVP_ImpactSparkOptions> type, StringReader reader) throws CommandSyntaxException {
                    // Each value must be preceded by exactly one space, the first one included; a
                    // missing space or malformed number raises CommandSyntaxException.
                    reader.expect(' ');
                    float r = reader.readFloat();
                    reader.expect(' ');
                    float g = reader.readFloat();
                    reader.expect(' ');
                    float b = reader.readFloat();
                    reader.expect(' ');
                    float size = reader.readFloat();
                    reader.expect(' ');
                    double dirX = reader.readDouble();
                    reader.expect(' ');
                    double dirY = reader.readDouble();
                    reader.expect(' ');
                    double dirZ = reader.readDouble();
                    reader.expect(' ');
                    double speed = reader.readDouble();
                    reader.expect(' ');
                    float spread = reader.readFloat();
                    reader.expect(' ');
                    // lifetime is read as an int, so a decimal value here fails to parse.
                    int lifetime = reader.readInt();
                    return new RVP_ImpactSparkOptions(r, g, b, size, dirX, dirY, dirZ, speed, spread, lifetime);
                }

                @Override
                public RVP_ImpactSparkOptions m_6507_(ParticleType<RVP_ImpactSparkOptions> type, FriendlyByteBuf buf) {
                    // Reads in the exact order m_7711_ writes: four floats, four doubles, a float,
                    // an int; any change to one side must be mirrored on the other or every later
                    // field shifts.
                    return new RVP_ImpactSparkOptions(
                            buf.readFloat(),
                            buf.readFloat(),
                            buf.readFloat(),
                            buf.readFloat(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readFloat(),
                            buf.readInt()
                    );
                }
            };

    public RVP_ImpactSparkOptions {
        // 归一化方向向量，长度过小时改为向上。
        double length = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        // Near-zero vectors cannot be normalized, so they fall back to straight up (0, 1, 0);
        // otherwise, for example, (3, 0, 4) has length 5 and becomes (0.6, 0, 0.8).
        if (length < 1.0E-6D) {
            dirX = 0.0D;
            dirY = 1.0D;
            dirZ = 0.0D;
        } else {
            dirX /= length;
            dirY /= length;
            dirZ /= length;
        }

        // 限制参数范围。
        size = Math.max(0.02F, Math.min(size, 0.6F));
        // Speed is clamped to 0..4 and spread to 0..1.5 in the same way as size; r, g and b pass
        // through unchanged.
        speed = Math.max(0.0D, Math.min(speed, 4.0D));
        spread = Math.max(0.0F, Math.min(spread, 1.5F));
        // lifetime is kept between 2 and 60, so 0 becomes 2 and 100 becomes 60.
        lifetime = Math.max(2, Math.min(lifetime, 60));
    }

    @Override
    public ParticleType<?> m_6012_() {
        // Returns the type held by RVP_Particles.IMPACT_SPARK; its registry key heads the text
        // form in m_5942_.
        return (ParticleType<?>) RVP_Particles.IMPACT_SPARK.get();
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        buf.writeFloat(r);
        buf.writeFloat(g);
        buf.writeFloat(b);
        buf.writeFloat(size);
        buf.writeDouble(dirX);
        buf.writeDouble(dirY);
        buf.writeDouble(dirZ);
        buf.writeDouble(speed);
        buf.writeFloat(spread);
        buf.writeInt(lifetime);
    }

    @Override
    public String m_5942_() {
        // Locale.ROOT makes decimals always print with a dot, matching what the text parser reads;
        // %f keeps six decimal places, so very small values round off in the text form.
        return String.format(
                Locale.ROOT,
                "%s %f %f %f %f %f %f %f %f %f %d",
                ForgeRegistries.PARTICLE_TYPES.getKey(m_6012_()),
                r,
                g,
                b,
                size,
                dirX,
                dirY,
                dirZ,
                speed,
                spread,
                lifetime
        );
    }
}
