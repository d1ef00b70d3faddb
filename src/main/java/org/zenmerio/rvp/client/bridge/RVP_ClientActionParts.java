/*
 * Implements RVP_ClientActions.Parts by passing each call on unchanged to
 * RVP_ClientVirtualMissileState or RVP_ClientParticleEffects. At client setup one instance is
 * installed into RVP_ClientActions. The virtual-missile visual endpoint gets a handler that moves
 * each message onto the client's main thread before RVP_ClientVirtualMissileVisualState sees it.
 * Until setup has run, the bridge has none of these parts.
 */
package org.zenmerio.rvp.client.bridge;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.particle.RVP_ClientParticleEffects;
import org.zenmerio.rvp.client.state.RVP_ClientVirtualMissileState;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientVirtualMissileVisualState;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.network.S2CVirtualMissileTargets;
import org.zenmerio.rvp.network.remotevisibility.RVP_VirtualMissileVisualEndpoint;

/**
 * The calls of RVP_ClientActions that belong to the virtual-missile state and the particle
 * effects, forwarded to each; linked into the bridge at client setup. Kept apart from the bridge
 * because these parts build later than the client states it reaches directly.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RVP_ClientActionParts implements RVP_ClientActions.Parts {
    /**
     * Only onClientSetup creates an instance.
     */
    private RVP_ClientActionParts() {
    }

    /** Links these parts into the bridge, and the virtual-missile visuals into their packet's endpoint. */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // A single instance, holding no state of its own, so every call lands in the static states
        // and effects.
        RVP_ClientActions.installParts(new RVP_ClientActionParts());
        // The visual snapshot arrives on the network thread; the state is the main thread's.
        RVP_VirtualMissileVisualEndpoint.install(message -> Minecraft.m_91087_().m_6937_(
                () -> RVP_ClientVirtualMissileVisualState.accept(message)));
    }

    @Override
    public void acceptVirtualMissileTargets(S2CVirtualMissileTargets message) {
        // Unlike the visual snapshot, the targets reach the state directly, on whatever thread the
        // bridge calls from.
        RVP_ClientVirtualMissileState.accept(message);
    }

    @Override
    public @Nullable Entity virtualMissileTarget(int targetId) {
        // Null when the state holds no entity for the id.
        return RVP_ClientVirtualMissileState.target(targetId);
    }

    @Override
    public void tickParticleProjectile(RVP_BaseBullet bullet) {
        // The bullet itself is passed, so the effects read its position and state on their own.
        RVP_ClientParticleEffects.tickParticleProjectile(bullet);
    }

    @Override
    public void addScaledParticle(ParticleOptions particle, double x, double y, double z, float scale) {
        RVP_ClientParticleEffects.addScaled(particle, x, y, z, scale);
    }

    @Override
    public void addTrailSmokeParticle(double x, double y, double z, float scale) {
        RVP_ClientParticleEffects.addTrailSmoke(x, y, z, scale);
    }

    @Override
    public void addRocketFlameTrailParticle(double x, double y, double z, double motionX, double motionY, double motionZ,
                                            float scale, int holdTicks, int holdMinTicks, int fadeTicks,
                                            int fadeRandomTicks, float alphaHoldRatio) {
        // All ten values after the position keep their order. The hold, minimum hold, fade and
        // random fade counts are in ticks, as their names give them.
        RVP_ClientParticleEffects.addRocketFlameTrail(x, y, z, motionX, motionY, motionZ, scale,
                holdTicks, holdMinTicks, fadeTicks, fadeRandomTicks, alphaHoldRatio);
    }

    @Override
    public void addKeroseneBlackSmokeTrailParticle(double x, double y, double z, double motionX, double motionY, double motionZ,
                                                   float scale) {
        // Like the flame trail, but with the motion and scale only, and no timing.
        RVP_ClientParticleEffects.addKeroseneBlackSmokeTrail(x, y, z, motionX, motionY, motionZ, scale);
    }

    @Override
    public void addLaunchWashParticle(double x, double y, double z, float scale) {
        // The launch wash takes a position and scale only, with no motion.
        RVP_ClientParticleEffects.addLaunchWash(x, y, z, scale);
    }
}
