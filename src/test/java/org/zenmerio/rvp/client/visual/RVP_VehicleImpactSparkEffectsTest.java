/*
 * Sends S2CVehicleImpactSparks hits at set distances along x from the camera and counts the spark
 * particles the client adds. The counts check that calibre sets the number, distance halves it,
 * hits beyond 512 blocks add none, and all hits share a cap of 160. Every accept runs within the
 * same tick, so the cap covers them all.
 */
package org.zenmerio.rvp.client.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.particle.RVP_WreckSparkParticle;
import org.zenmerio.rvp.network.S2CVehicleImpactSparks;

import standin.StandInHost;

class RVP_VehicleImpactSparkEffectsTest {
    @Test
    void impactSparksFollowTheCalibreHalveFarAwayStopAt512BlocksAndShareABudgetOf160PerTick() {
        StandInHost.get();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        Minecraft.m_91087_().f_91061_.getParticles().clear();
        // Builds a hit in the current dimension at the given distance along x, facing up, moving
        // along x, with calibre 200.
        java.util.function.Function<Double, S2CVehicleImpactSparks> hitAt = distance -> new S2CVehicleImpactSparks(
                level.m_46472_().m_135782_(), camera.m_82520_(distance, 0.0D, 0.0D), new Vec3(0, 1, 0), new Vec3(1, 0, 0), 200.0F);
        // 600 blocks is past the 512-block limit, so nothing is added.
        RVP_VehicleImpactSparkEffects.accept(hitAt.apply(600.0D));
        assertEquals(0, sparks());
        // Calibre 200 gives 45 sparks; 100 blocks away, half of them.
        RVP_VehicleImpactSparkEffects.accept(hitAt.apply(20.0D));
        assertEquals(45, sparks());
        RVP_VehicleImpactSparkEffects.accept(hitAt.apply(100.0D));
        // Half of 45, rounded down, is 22, and 45 plus 22 gives 67.
        assertEquals(67, sparks());
        // Four more near hits would add 180 and reach 247, but the cap holds the total at 160.
        for (int i = 0; i < 4; i++) {
            RVP_VehicleImpactSparkEffects.accept(hitAt.apply(20.0D));
        }
        assertEquals(160, sparks());
    }

    private static long sparks() {
        return Minecraft.m_91087_().f_91061_.getParticles().values().stream().flatMap(queue -> queue.stream())
                .filter(RVP_WreckSparkParticle.class::isInstance).count();
    }

}
