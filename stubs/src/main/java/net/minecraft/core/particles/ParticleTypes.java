// Stand-in for Minecraft's ParticleTypes (host): the vanilla particles the mod sends.
package net.minecraft.core.particles;

public class ParticleTypes {
    /** EXPLOSION */
    public static final SimpleParticleType f_123813_ = new SimpleParticleType("minecraft:explosion", true);
    /** POOF */
    public static final SimpleParticleType f_123759_ = new SimpleParticleType("minecraft:poof", false);
}
