/*
 * Builds particles in the client level of StandInHost, advances them by hand and checks their
 * motion, size, alpha and render type, and whether RVP_ThermalParticleChannel counts them as hot.
 * The thermal set is static and shared with particles from other tests, so its counts are compared
 * relatively (at least one, or fewer than before) rather than exactly.
 */
package org.zenmerio.rvp.client.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.visual.RVP_WreckSmokeDebugSettings;

import standin.StandInHost;

class RVP_SmokeAndSparkParticlesTest {
    /**
     * StandInHost.get() runs first so the Minecraft instance and its level exist before the level
     * is read.
     */
    private static ClientLevel level() {
        StandInHost.get();
        return Minecraft.m_91087_().f_91073_;
    }

    /**
     * Calls m_5989_ once per tick, with no rendering in between.
     */
    private static void tick(Particle particle, int ticks) {
        for (int i = 0; i < ticks; i++) {
            particle.m_5989_();
        }
    }

    @Test
    void aSparkThrownAtTheGroundBouncesBackUpAndStaysAboveIt() {
        ClientLevel level = level();
        double ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0);
        // Emptying the engine's queues means the spark found below is the one just spawned.
        Minecraft.m_91087_().f_91061_.getParticles().clear();
        RVP_WreckSparkParticle.spawn(Minecraft.m_91087_().f_91061_, level, 0.5D, ground + 0.5D, 0.5D, 0.0D, -1.0D, 0.0D, 0.6D, 0.2F);
        RVP_WreckSparkParticle spark = (RVP_WreckSparkParticle) Minecraft.m_91087_().f_91061_.getParticles().values().stream()
                .flatMap(queue -> queue.stream()).filter(RVP_WreckSparkParticle.class::isInstance).findFirst().orElseThrow();
        // Starting half a block above the ground and moving down 1.0 per tick, two ticks are
        // enough for it to hit once.
        tick(spark, 2);
        assertEquals(1, spark.bounces());
        double onGround = ParticleProbe.of(spark).center().f_82480_;
        tick(spark, 1);
        assertTrue(ParticleProbe.of(spark).center().f_82480_ > onGround, "it rebounds");
        tick(spark, 3);
        assertTrue(ParticleProbe.of(spark).center().f_82480_ >= ground);
        // Passes only if spawning registered the spark with the thermal channel and it is still
        // alive.
        assertTrue(RVP_ThermalParticleChannel.liveCount() >= 1, "sparks are hot in the thermal view");
    }

    @Test
    void whitePhosphorusSmokeLeavesTheThermalViewOnceItsBurnEnds() {
        RVP_WhitePhosphorusParticle puff = new RVP_WhitePhosphorusParticle(level(), 0.0D, 0.0D, 0.0D, Vec3.f_82478_, 1.0F);
        // Baseline taken while the new puff is still burning.
        int burning = RVP_ThermalParticleChannel.liveCount();
        // The burn is the first third of at most 100 ticks; the puff lives at least 60.
        tick(puff, 34);
        // Alive here, so the lower count below comes from cooling, not from the puff dying.
        assertTrue(puff.m_107276_());
        assertTrue(RVP_ThermalParticleChannel.liveCount() < burning, "cooled smoke is not hot");
    }

    @Test
    void longWreckSmokeRisesSwellsWithHeightAndFadesAtTheEndOfItsLife() {
        ClientLevel level = level();
        RVP_WreckSmokeParticle puff = new RVP_WreckSmokeParticle(level, 0.0D, 0.0D, 0.0D, new Vec3(0.0D, 0.05D, 0.0D),
                0.0D, 2.0F, 0.8F, 0.2F, 100, 0.0F);
        // At an upward speed of 0.05, 40 ticks would rise 2.0 without slowing, so the check allows
        // for some loss.
        tick(puff, 40);
        ParticleProbe middle = ParticleProbe.of(puff);
        assertTrue(middle.center().f_82480_ > 1.0D);
        assertTrue(middle.halfSize() > 2.0D, "swells with height");
        // At tick 95, alpha must be lower than it was at tick 40.
        tick(puff, 55);
        assertTrue(ParticleProbe.of(puff).alpha() < middle.alpha(), "fading past fadeStart");
        // 100 ticks in total, so the puff must now be dead.
        tick(puff, 5);
        assertFalse(puff.m_107276_());
    }

    @Test
    void nearSmokePlaysThroughTheSmokeFramesAndKeepsItsBirthTuning() {
        ClientLevel level = level();
        RVP_NearSmokeParticle puff = new RVP_NearSmokeParticle(level, 0.0D, 0.0D, 0.0D, Vec3.f_82478_, 1.0F, 0.8F, 0.2F, 40, 0.0F,
                RVP_WreckSmokeDebugSettings.snapshot());
        var first = puff.m_7556_();
        double firstSize = ParticleProbe.of(puff).halfSize();
        // The shared setting changes after the puff was built, so only the snapshot it took at
        // birth should drive its growth.
        RVP_WreckSmokeDebugSettings.Parameter.NEAR_GROWTH_AMOUNT.set(0.0D);
        try {
            tick(puff, 20);
            assertNotSame(first, puff.m_7556_());
            assertTrue(ParticleProbe.of(puff).halfSize() > firstSize, "the growth it was born with still applies");
        } finally {
            RVP_WreckSmokeDebugSettings.Parameter.NEAR_GROWTH_AMOUNT.reset();
        }
    }
}
