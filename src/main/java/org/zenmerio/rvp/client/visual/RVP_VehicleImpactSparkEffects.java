/*
 * Turns a vehicle impact spark message into client-side spark particles, ignoring impacts in
 * another dimension or more than 512 units away. Static fields hold a particle budget keyed by
 * level and game time, so all messages handled in one tick share at most 160 particles and later
 * ones get fewer or none. Spark count, size, direction and speed come from the caliber-based
 * helpers in RVP_VehicleImpactSparks, varied by the level's random source.
 */
package org.zenmerio.rvp.client.visual;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.zenmerio.rvp.client.particle.RVP_WreckSparkParticle;
import org.zenmerio.rvp.network.S2CVehicleImpactSparks;
import org.zenmerio.rvp.weapon.impact.RVP_VehicleImpactSparks;

@OnlyIn(Dist.CLIENT)
public final class RVP_VehicleImpactSparkEffects {
    /**
     * Cap on particles across every impact in one tick of one level; once it is reached, further
     * messages in that tick spawn nothing.
     */
    private static final int MAX_PARTICLES_PER_TICK = 160;

    /**
     * Held weakly so the budget does not keep an unloaded level alive; a cleared reference no
     * longer matches the current level, which resets the budget.
     */
    private static WeakReference<ClientLevel> budgetLevel = new WeakReference<>(null);
    private static long budgetTick = Long.MIN_VALUE;
    private static int usedParticles;

    private RVP_VehicleImpactSparkEffects() {
    }

    public static void accept(S2CVehicleImpactSparks message) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || !level.m_46472_().m_135782_().equals(message.dimension())) {
            return;
        }

        double distance = minecraft.f_91063_.m_109153_().m_90583_().m_82554_(message.position());
        if (distance > 512.0) {
            return;
        }

        // The particle budget is shared by all impacts within the same game tick of the same level.
        if (budgetLevel.get() != level || budgetTick != level.m_46467_()) {
            budgetLevel = new WeakReference<>(level);
            budgetTick = level.m_46467_();
            usedParticles = 0;
        }

        int desiredCount = RVP_VehicleImpactSparks.sparkCount(message.caliber());
        // Beyond 96 units only half the sparks are drawn, but never fewer than 3: 9 becomes 4, and
        // 4 becomes max(3, 2) = 3.
        if (distance > 96.0) {
            desiredCount = Math.max(3, desiredCount / 2);
        }
        // Clamps to what is left of the budget: with 150 used and 20 desired, only 10 spawn and
        // the budget is then full.
        int count = Math.min(desiredCount, MAX_PARTICLES_PER_TICK - usedParticles);
        if (count <= 0) {
            return;
        }
        usedParticles += count;

        Vec3 outward = RVP_VehicleImpactSparks.outwardNormal(message.normal());
        float baseSize = RVP_VehicleImpactSparks.sparkSize(message.caliber());
        // Offsets the spawn point along the outward normal by the spark size plus 0.03, so sparks
        // start just off the hit surface.
        Vec3 spawn = message.position().m_82549_(outward.m_82490_(baseSize + 0.03));

        // Every spark shares the one spawn point; only direction, speed and size differ per spark.
        for (int i = 0; i < count; i++) {
            Vec3 direction = RVP_VehicleImpactSparks.sparkDirection(
                outward,
                message.incomingDirection(),
                level.f_46441_.m_188500_(),
                level.f_46441_.m_188500_()
            );
            // Speed ranges from 0.65 to just under 1.35 times the caliber speed, and size from
            // 0.75 to just under 1.25 times the base size.
            double speed = RVP_VehicleImpactSparks.sparkSpeed(message.caliber())
                * (0.65 + level.f_46441_.m_188500_() * 0.7);
            float size = baseSize * (0.75F + level.f_46441_.m_188501_() * 0.5F);
            RVP_WreckSparkParticle.spawn(
                minecraft.f_91061_,
                level,
                spawn.f_82479_,
                spawn.f_82480_,
                spawn.f_82481_,
                direction.f_82479_,
                direction.f_82480_,
                direction.f_82481_,
                speed,
                size
            );
        }
    }
}
