/*
 * Spawns client-side particles for projectiles and launches; each helper fetches the client level
 * first and does nothing when there is none. Tracer streaks come from
 * RVP_TracerGhostParticle.Provider, with a length and direction taken from the round's last step.
 * Flame and smoke puffs come from RVP_RocketFlameParticle, RVP_FlareTrailSmokeParticle and
 * RVP_WreckSmokeParticle. addScaled instead passes any ParticleOptions to f_91061_ to build the
 * particle. Every particle is handed to f_91061_ of the Minecraft instance.
 */
package org.zenmerio.rvp.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.all.RVP_TracerGhostOptions;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_BulletEntity;

/**
 * The client particles that projectiles and launches leave: tracer streaks of rounds drawn as
 * particles, motor flames and smoke, and the wash a launch kicks up. Every call does nothing
 * without a client level.
 */
public final class RVP_ClientParticleEffects {
    /** Colour of a tracer streak: hot yellow-orange. */
    static final float TRACER_R = 1.0F;
    static final float TRACER_G = 0.78F;
    static final float TRACER_B = 0.35F;
    /** Streak width per millimetre of calibre, and its floor. */
    static final float TRACER_WIDTH_PER_MM = 0.006F;
    static final float MIN_TRACER_WIDTH = 0.03F;
    /** Puffs of a launch wash, thrown out evenly around the launcher. */
    static final int WASH_PUFFS = 6;

    private RVP_ClientParticleEffects() {
    }

    /**
     * A round drawn as a particle leaves a streak each tick from where it was to where it is; a
     * round that did not move leaves none.
     */
    public static void tickParticleProjectile(RVP_BaseBullet bullet) {
        ClientLevel level = level();
        // A bullet in any level other than the client's own leaves no streak.
        if (level == null || bullet == null || bullet.m_9236_() != level) {
            return;
        }
        Vec3 from = new Vec3(bullet.f_19854_, bullet.f_19855_, bullet.f_19856_);
        Vec3 travel = bullet.m_20182_().m_82546_(from);
        double length = travel.m_82553_();
        // Steps under 1.0E-4 blocks count as no movement; the check also keeps the division by
        // length below away from zero.
        if (length < 1.0E-4D) {
            return;
        }
        // Only RVP_BulletEntity has a calibre; other rounds use 0 and get the minimum width. For
        // example, 30 mm gives 0.18 blocks, and 5 mm or less gives 0.03.
        float caliber = bullet instanceof RVP_BulletEntity round ? round.getCaliber() : 0.0F;
        Vec3 direction = travel.m_82490_(1.0D / length);
        RVP_TracerGhostOptions options = new RVP_TracerGhostOptions(TRACER_R, TRACER_G, TRACER_B,
                Math.max(MIN_TRACER_WIDTH, caliber * TRACER_WIDTH_PER_MM), (float) length,
                direction.f_82479_, direction.f_82480_, direction.f_82481_);
        // The particle starts at the old position with zero velocity; the step's length and
        // direction travel in the options instead.
        Minecraft.m_91087_().f_91061_.m_107344_(new RVP_TracerGhostParticle.Provider().m_6966_(options, level,
                from.f_82479_, from.f_82480_, from.f_82481_, 0.0D, 0.0D, 0.0D));
    }

    /** The particle of the options, grown by the scale. */
    public static void addScaled(ParticleOptions particle, double x, double y, double z, float scale) {
        if (level() == null || particle == null) {
            return;
        }
        Particle created = Minecraft.m_91087_().f_91061_.m_107370_(particle, x, y, z, 0.0D, 0.0D, 0.0D);
        // A NaN, infinite, zero or negative scale leaves the particle at its default size, and a
        // null particle is skipped.
        if (created != null && Float.isFinite(scale) && scale > 0.0F) {
            created.m_6569_(scale);
        }
    }

    /** A grey puff of a smoke trail. */
    public static void addTrailSmoke(double x, double y, double z, float scale) {
        ClientLevel level = level();
        if (level != null) {
            Minecraft.m_91087_().f_91061_.m_107344_(RVP_FlareTrailSmokeParticle.of(level, x, y, z, scale));
        }
    }

    /** A flame behind a burning motor; see RVP_RocketFlameParticle.trail for its timing. */
    public static void addRocketFlameTrail(double x, double y, double z, double motionX, double motionY, double motionZ,
                                           float scale, int holdTicks, int holdMinTicks, int fadeTicks,
                                           int fadeRandomTicks, float alphaHoldRatio) {
        ClientLevel level = level();
        if (level != null) {
            Minecraft.m_91087_().f_91061_.m_107344_(RVP_RocketFlameParticle.trail(level, new Vec3(x, y, z),
                    new Vec3(motionX, motionY, motionZ), scale, holdTicks, holdMinTicks, fadeTicks, fadeRandomTicks, alphaHoldRatio));
        }
    }

    /** Black smoke of a kerosene-burning motor: a dark column puff rising from where it was left. */
    public static void addKeroseneBlackSmokeTrail(double x, double y, double z, double motionX, double motionY, double motionZ,
                                                  float scale) {
        ClientLevel level = level();
        if (level != null) {
            // The starting y is passed twice, as the position and again as a separate argument,
            // and the scale is floored at 0.1.
            Minecraft.m_91087_().f_91061_.m_107344_(new RVP_WreckSmokeParticle(level, x, y, z, new Vec3(motionX, motionY, motionZ),
                    y, Math.max(0.1F, scale), 0.6F, 0.08F, 60, 0.0F));
        }
    }

    /** Light dust thrown out along the ground around a launch. */
    public static void addLaunchWash(double x, double y, double z, float scale) {
        ClientLevel level = level();
        if (level == null) {
            return;
        }
        // A random start angle turns the whole ring on each launch, while the six puffs stay 60
        // degrees apart.
        double offset = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        for (int puff = 0; puff < WASH_PUFFS; puff++) {
            double angle = offset + puff * Math.PI * 2.0D / WASH_PUFFS;
            // Horizontal speed is 0.2 x scale (for example, 0.4 at scale 2), with a fixed upward
            // speed of 0.02.
            Vec3 velocity = new Vec3(Math.cos(angle) * 0.2D * scale, 0.02D, Math.sin(angle) * 0.2D * scale);
            Minecraft.m_91087_().f_91061_.m_107344_(new RVP_WreckSmokeParticle(level, x, y, z, velocity, y,
                    Math.max(0.1F, scale), 0.5F, 0.6F, 40, 0.0F));
        }
    }

    private static ClientLevel level() {
        return Minecraft.m_91087_().f_91073_;
    }
}
