package org.zenmerio.rvp.client.particle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.vehicle.client.shader.ThermalHandler;

/**
 * Hot particles (flares, flames, burning smoke) that also show in the thermal view. While the
 * thermal view is on, the vehicle mod writes its heat buffer each frame; the registered particles
 * that are still alive and hot are drawn into it after the level's particles.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ThermalParticleChannel {
    /** Held weakly, so a particle the engine dropped is never kept alive here. */
    private static final Set<Particle> PARTICLES = Collections.newSetFromMap(new WeakHashMap<>());

    private RVP_ThermalParticleChannel() {
    }

    public static void register(Particle particle) {
        if (particle != null) {
            PARTICLES.add(particle);
        }
    }

    /** True while the thermal view's heat buffer is being drawn this frame. */
    public static boolean isWritingThermalBuffer() {
        return ThermalHandler.isActive();
    }

    /** The registered particles still alive and hot; dead ones and cooled phosphorus smoke are dropped. */
    static int liveCount() {
        PARTICLES.removeIf(particle -> !particle.m_107276_()
                || particle instanceof RVP_WhitePhosphorusParticle smoke && !smoke.burning());
        return PARTICLES.size();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || liveCount() == 0 || !isWritingThermalBuffer()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder builder = tesselator.m_85915_();
        // One batch per render type, begun and ended by the type as the particle engine does.
        for (ParticleRenderType type : PARTICLES.stream().map(Particle::m_7556_).distinct().toList()) {
            type.m_6505_(builder, minecraft.m_91097_());
            for (Particle particle : PARTICLES) {
                if (particle.m_7556_() == type) {
                    particle.m_5744_(builder, event.getCamera(), event.getPartialTick());
                }
            }
            type.m_6294_(tesselator);
        }
    }
}
