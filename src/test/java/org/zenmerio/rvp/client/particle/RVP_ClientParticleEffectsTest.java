/*
 * Exercises client particle effects through the particle engine's live queues. A projectile drawn
 * as particles adds a tracer ghost only after it has moved. A rocket flame keeps full alpha
 * through its hold, then fades and dies. A scaled spark comes from its registered provider with
 * its size multiplied. Each test clears the engine's particle map first, so the counts and get(0)
 * see only what that test spawned.
 */
package org.zenmerio.rvp.client.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.all.RVP_ImpactSparkOptions;
import org.zenmerio.rvp.entity.projectile.RVP_BulletEntity;

import standin.StandInHost;

class RVP_ClientParticleEffectsTest {
    /**
     * Flattens every queue in the engine and keeps the instances of the given class, so subclasses
     * match too.
     */
    private static List<Particle> particles(Class<?> type) {
        return Minecraft.m_91087_().f_91061_.getParticles().values().stream().flatMap(queue -> queue.stream())
                .filter(type::isInstance).toList();
    }

    @Test
    void aRoundDrawnAsParticlesLeavesAStreakOnlyWhenItMoved() {
        StandInHost.get();
        Minecraft.m_91087_().f_91061_.getParticles().clear();
        RVP_BulletEntity round = new RVP_BulletEntity(RVP_Entities.RVP_BULLET.get(), Minecraft.m_91087_().f_91073_);
        Minecraft.m_91087_().f_91073_.m_7967_(round);
        // The first call on a fresh round has no earlier position to streak from, so no ghost is
        // expected.
        RVP_ClientParticleEffects.tickParticleProjectile(round);
        assertTrue(particles(RVP_TracerGhostParticle.class).isEmpty());
        // Moving the round 12 blocks along z before the second call gives it a path to leave a
        // streak along.
        round.m_146884_(new Vec3(0.0D, 0.0D, 12.0D));
        RVP_ClientParticleEffects.tickParticleProjectile(round);
        assertEquals(1, particles(RVP_TracerGhostParticle.class).size());
        // The round is removed so it does not stay in the shared level for other tests.
        Minecraft.m_91087_().f_91073_.removeEntity(round);
    }

    @Test
    void aMotorFlameHoldsItsGlowThenFadesOutOverItsFadeTime() {
        StandInHost.get();
        Minecraft.m_91087_().f_91061_.getParticles().clear();
        RVP_ClientParticleEffects.addRocketFlameTrail(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, -0.5D, 2.0F, 10, 4, 20, 0, 0.5F);
        Particle flame = particles(RVP_RocketFlameParticle.class).get(0);
        for (int tick = 0; tick < 10; tick++) {
            flame.m_5989_();
        }
        // After ten calls to m_5989_ the flame is still in its hold, so alpha is the full 255.
        assertEquals(255, ParticleProbe.of(flame).alpha(), "held for ten ticks");
        for (int tick = 0; tick < 10; tick++) {
            flame.m_5989_();
        }
        int fading = ParticleProbe.of(flame).alpha();
        // After 20 ticks the flame is partway through its fade, so alpha must be strictly between
        // 0 and 255.
        assertTrue(fading > 0 && fading < 255);
        for (int tick = 0; tick < 10; tick++) {
            flame.m_5989_();
        }
        // After 30 ticks in total, m_107276_ reports false and the particle is no longer alive.
        assertTrue(!flame.m_107276_(), "gone after hold plus fade");
    }

    @Test
    void aScaledParticleIsMadeByItsRegisteredProviderAndGrown() {
        StandInHost.get();
        Minecraft.m_91087_().f_91061_.getParticles().clear();
        RVP_ImpactSparkOptions spark = new RVP_ImpactSparkOptions(1.0F, 0.8F, 0.3F, 0.1F, 0.0D, 1.0D, 0.0D, 0.2D, 0.5F, 10);
        RVP_ClientParticleEffects.addScaled(spark, 0.0D, 0.0D, 0.0D, 3.0F);
        // The expected 0.3 matches the options' 0.1F value multiplied by the 3.0F scale, read back
        // through the probe's diagonal/√8.
        assertEquals(0.3D, ParticleProbe.of(particles(RVP_ImpactSparkParticle.class).get(0)).halfSize(), 1.0E-6D);
    }
}
