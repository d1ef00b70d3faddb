/*
 * Registers two particle types, impact sparks and tracer ghosts. Each is an anonymous ParticleType
 * that gives the game its options' deserializer and codec, and register binds them to the mod bus.
 */
package org.zenmerio.rvp.all;

import com.mojang.serialization.Codec;

import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * RVP 的粒子类型注册表。
 */
public final class RVP_Particles {
    /**
     * Written with the literal namespace instead of RVP_MOD.MOD_ID. The two must stay equal, or
     * these types land in a different namespace from the rest of the mod.
     */
    private static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "ywzj_rvp");

    /** Impact sparks; always drawn, past the particle limit too. */
    public static final RegistryObject<ParticleType<RVP_ImpactSparkOptions>> IMPACT_SPARK =
            PARTICLES.register("impact_spark", () -> new ParticleType<>(true, RVP_ImpactSparkOptions.DESERIALIZER) {
                // The game encodes and decodes these options through this codec, so the options
                // class must provide a CODEC that matches its DESERIALIZER.
                @Override
                public Codec<RVP_ImpactSparkOptions> m_7652_() {
                    return RVP_ImpactSparkOptions.CODEC;
                }
            });

    /** Tracer ghosts left behind fast rounds. */
    public static final RegistryObject<ParticleType<RVP_TracerGhostOptions>> TRACER_GHOST =
            PARTICLES.register("tracer_ghost", () -> new ParticleType<>(true, RVP_TracerGhostOptions.DESERIALIZER) {
                @Override
                public Codec<RVP_TracerGhostOptions> m_7652_() {
                    return RVP_TracerGhostOptions.CODEC;
                }
            });

    private RVP_Particles() {
    }

    /**
     * 在模组事件总线上注册粒子类型。
     */
    public static void register(IEventBus eventBus) {
        // Call once, with the mod bus, during construction.
        PARTICLES.register(eventBus);
    }
}
