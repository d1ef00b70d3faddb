/*
 * Computes the numbers behind delayed muzzle smoke. It covers how many particles to emit each
 * tick, where each one spawns and how fast it moves, how its size and opacity change with age, how
 * its velocity drifts each tick, and how light values are mixed. Every method reads tuning values
 * from a settings snapshot passed in by the caller. Only EmissionCounter keeps state between
 * calls: a fractional remainder that carries over so emission rates below one particle per tick
 * still produce particles over time.
 */
package org.zenmerio.rvp.client.visual.vehicle;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Pure smoke emission, spawn sampling, fading and motion math. */
public final class RVP_DelayedMuzzleSmokeLogic {
    /**
     * Distance at which distanceDensity reaches the full FAR_DENSITY value.
     */
    public static final double MAX_DISTANCE = 256.0D;
    /**
     * Below this distance distanceDensity returns 1, so nearby smoke keeps full density.
     */
    private static final double DETAIL_START_DISTANCE = 64.0D;
    /**
     * Caliber that gives a caliberScale of exactly 1.
     */
    private static final double REFERENCE_CALIBER = 120.0D;

    private RVP_DelayedMuzzleSmokeLogic() {
    }

    public record Spawn(Vec3 position, Vec3 velocity, float size, float alpha, int lifetime) {}

    /**
     * Holds one emitter's fractional particle debt, so the same instance must be reused on every
     * tick of that emitter.
     */
    public static final class EmissionCounter {
        private double remainder;

        public int next(RVP_DelayedMuzzleSmokeSettings.Snapshot settings, double strength, double distance) {
            // With a rate of 2.5, strength 1 and density 1, the first tick emits 2 and keeps 0.5,
            // and the second reaches 3.0 and emits 3.
            remainder += settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.PARTICLES_PER_TICK)
                    * strength * distanceDensity(settings, distance);
            // The tiny epsilon lets a sum such as 2.9999999999 caused by rounding count as 3
            // instead of 2.
            int amount = (int) Math.floor(remainder + 1.0E-9D);
            remainder = Math.max(0.0D, remainder - amount);
            return amount;
        }
    }

    public static double emissionStrength(
            RVP_DelayedMuzzleSmokeSettings.Snapshot settings, int emitterAge, int emitDuration) {
        // The divisor is at least 1, so a duration of 0 or 1 does not divide by zero, and the
        // ratio reaches 1 on the last emitting tick.
        double ratio = clamp(emitterAge / (double) Math.max(1, emitDuration - 1), 0.0D, 1.0D);
        double attackDuration = settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.EMIT_ATTACK_TICKS);
        // Uses age + 1 so the first tick already emits: with a 4-tick attack, age 0 gives
        // smoothstep(0.25) = 0.15625.
        double attack = attackDuration == 0.0D ? 1.0D : smoothstep((emitterAge + 1) / attackDuration);
        double decay = settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.EMIT_DECAY_POWER);
        double end = settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.EMIT_END_STRENGTH);
        // A decay power of 0 disables decay, which otherwise falls from 1 toward the end strength;
        // with power 2, end 0.2 and ratio 0.5 this gives 0.2 + 0.8 * 0.25 = 0.4.
        return attack * (decay == 0.0D ? 1.0D : end + (1.0D - end) * Math.pow(1.0D - ratio, decay));
    }

    public static double caliberScale(RVP_DelayedMuzzleSmokeSettings.Snapshot settings, float caliber) {
        // The ratio is clamped to 0.25 to 4, so calibers outside 30 to 480 scale like those
        // bounds; caliber 60 with influence 1 gives 0.5.
        return Math.pow(clamp(caliber / REFERENCE_CALIBER, 0.25D, 4.0D),
                settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.CALIBER_INFLUENCE));
    }

    public static double distanceDensity(
            RVP_DelayedMuzzleSmokeSettings.Snapshot settings, double distance) {
        // At 160 blocks the progress is 0.5, so a FAR_DENSITY of 0.4 yields a density of 0.7.
        double progress = clamp((distance - DETAIL_START_DISTANCE)
                / (MAX_DISTANCE - DETAIL_START_DISTANCE), 0.0D, 1.0D);
        return 1.0D + (settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.FAR_DENSITY) - 1.0D) * progress;
    }

    public static Spawn sample(RVP_DelayedMuzzleSmokeSettings.Snapshot settings, float caliber,
            Vec3 mouth, Vec3 forward, Vec3 vehicleVelocity, int index, int total, double strength,
            RandomSource random) {
        // Builds a side axis perpendicular to the firing direction using the cross product with
        // world up.
        Vec3 helper = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        // When the barrel points straight up or down that cross product is near zero, so world X
        // is used instead to keep the basis valid.
        if (helper.m_82556_() < 1.0E-8D) {
            helper = forward.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        Vec3 right = helper.m_82541_();
        Vec3 up = forward.m_82537_(right).m_82541_();
        double scale = caliberScale(settings, caliber);
        // Spreads particles along the barrel by their index: index 0 sits at the mouth and the
        // last one sits SOURCE_LENGTH * scale forward, while a single particle stays at the mouth.
        double along = settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.SOURCE_LENGTH)
                * scale * (total <= 1 ? 0.0D : index / (double) (total - 1));
        double radius = settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.SOURCE_RADIUS) * scale;
        // The side and up offsets each fall in the range plus or minus radius, which gives a
        // square cross-section.
        Vec3 position = mouth.m_82549_(forward.m_82490_(along))
                .m_82549_(right.m_82490_((random.m_188500_() * 2.0D - 1.0D) * radius))
                .m_82549_(up.m_82490_((random.m_188500_() * 2.0D - 1.0D) * radius));
        // Weak emission still keeps 20 percent of the sampled axial speed.
        double speed = settings.randomDouble(RVP_DelayedMuzzleSmokeSettings.Parameter.AXIAL_SPEED_MIN,
                RVP_DelayedMuzzleSmokeSettings.Parameter.AXIAL_SPEED_MAX, random)
                * (0.2D + 0.8D * strength);
        // Combines forward speed, constant updraft, part of the vehicle's velocity, and a random
        // sideways spread of plus or minus half of SPREAD on each axis.
        Vec3 velocity = forward.m_82490_(speed)
                .m_82520_(0.0D, settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.UPDRAFT), 0.0D)
                .m_82549_(vehicleVelocity.m_82490_(settings.value(
                        RVP_DelayedMuzzleSmokeSettings.Parameter.VELOCITY_INHERITANCE)))
                .m_82549_(right.m_82490_((random.m_188500_() - 0.5D)
                        * settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.SPREAD)))
                .m_82549_(up.m_82490_((random.m_188500_() - 0.5D)
                        * settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.SPREAD)));
        double variation = settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.VARIATION);
        // Size and alpha each draw their own factor in the range 1 ± VARIATION.
        float size = (float) (settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.PARTICLE_SIZE)
                * scale * (1.0D + (random.m_188500_() * 2.0D - 1.0D) * variation));
        float alpha = (float) clamp(settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.ALPHA)
                * strength * (1.0D + (random.m_188500_() * 2.0D - 1.0D) * variation),
                0.0D, 1.0D);
        int lifetime = settings.randomInt(RVP_DelayedMuzzleSmokeSettings.Parameter.PARTICLE_LIFETIME_MIN,
                RVP_DelayedMuzzleSmokeSettings.Parameter.PARTICLE_LIFETIME_MAX, random);
        return new Spawn(position, velocity, size, alpha, lifetime);
    }

    /**
     * Expects age as a fraction of lifetime from 0 to 1, not ticks; growth is linear and stops at
     * 1.
     */
    public static double sizeMultiplier(RVP_DelayedMuzzleSmokeSettings.Snapshot settings, double age) {
        return settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.INITIAL_SIZE_FACTOR)
                + settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.GROWTH_AMOUNT)
                * clamp(age, 0.0D, 1.0D);
    }

    public static double alphaMultiplier(
            RVP_DelayedMuzzleSmokeSettings.Snapshot settings, int age, int lifetime) {
        double ratio = clamp(age / (double) Math.max(1, lifetime), 0.0D, 1.0D);
        double fadeInDuration = settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.FADE_IN_TICKS);
        double fadeStart = settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.FADE_START);
        // Computed before the end-of-life check, though that branch ignores it.
        double intro = fadeInDuration == 0.0D ? 1.0D : smoothstep(age / fadeInDuration);
        if (ratio >= 1.0D) {
            return 0.0D;
        }
        // Fades out linearly after FADE_START: with fadeStart 0.6 and ratio 0.8 this gives 0.2 /
        // 0.4 = 0.5.
        double outro = !(fadeStart < 1.0D && ratio > fadeStart) ? 1.0D
                : (1.0D - ratio) / (1.0D - fadeStart);
        // Thins the smoke as it grows: initial factor 0.5, growth 1.5 and ratio 0.5 give a size of
        // 1.25, so with EXPANSION_FADE 1 the result is 0.4.
        double thinning = Math.pow(settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.INITIAL_SIZE_FACTOR)
                        / sizeMultiplier(settings, ratio),
                settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.EXPANSION_FADE));
        return intro * outro * thinning;
    }

    public static Vec3 velocityStep(RVP_DelayedMuzzleSmokeSettings.Snapshot settings, Vec3 velocity,
            Vec3 position, double gameTime, int ageTicks, double sway) {
        // A drag of 0.1 moves horizontal speed 10 percent of the way toward the wind each tick, so
        // vx 1 with no wind becomes 0.9 before sway.
        double drag = settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.HORIZONTAL_DRAG);
        // The per-particle sway offset keeps particles from swinging in step with each other.
        double wave = ageTicks * 0.07D + sway;
        // The noise field is skipped entirely when its strength is zero.
        Vec3 curl = settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.CURL_STRENGTH) == 0.0D
                ? Vec3.f_82478_
                : curl(position, gameTime * 0.035D
                        * settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.CURL_RATE),
                settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.CURL_SCALE))
                .m_82490_(settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.CURL_STRENGTH));
        // Vertical speed eases toward UPDRAFT at its own response rate, while the sin and cos
        // terms add a circular sideways wobble scaled by SPREAD.
        return new Vec3(
                velocity.f_82479_ + (settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.WIND_X)
                        - velocity.f_82479_) * drag
                        + Math.sin(wave) * settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.SPREAD),
                velocity.f_82480_ + (settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.UPDRAFT)
                        - velocity.f_82480_)
                        * settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.UPDRAFT_RESPONSE),
                velocity.f_82481_ + (settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.WIND_Z)
                        - velocity.f_82481_) * drag
                        + Math.cos(wave) * settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.SPREAD))
                .m_82549_(curl);
    }

    /**
     * Returns a smooth, time-varying pseudo-random flow built from products of sines and cosines;
     * scale sets its spatial wavelength in blocks, and each component lies in the range ±1.
     */
    public static Vec3 curl(Vec3 position, double time, double scale) {
        double frequency = Math.PI * 2.0D / scale;
        double x = position.f_82479_ * frequency;
        double y = position.f_82480_ * frequency;
        double z = position.f_82481_ * frequency;
        return new Vec3(
                -0.5D * (Math.sin(x - 0.6D * time) * Math.sin(y - 0.8D * time)
                        + Math.cos(z + 0.8D * time) * Math.cos(x + 1.0D * time)),
                -0.5D * (Math.sin(y + 1.0D * time) * Math.sin(z - 0.7D * time)
                        + Math.cos(x - 0.6D * time) * Math.cos(y - 0.8D * time)),
                -0.5D * (Math.sin(z + 0.8D * time) * Math.sin(x + 1.0D * time)
                        + Math.cos(y + 1.0D * time) * Math.cos(z - 0.7D * time)));
    }

    /**
     * Blends two packed light values whose block level is stored in bits 4 to 7 and sky level in
     * bits 20 to 23; base block 15 and sky 15 with environment block 0 and sky 5 at weight 0.5
     * gives block 8 and sky 10.
     */
    public static int blendLight(int base, int environment, double environmentWeight) {
        int block = (int) Math.round(((base >> 4) & 15)
                * (1.0D - environmentWeight) + ((environment >> 4) & 15) * environmentWeight);
        int sky = (int) Math.round(((base >> 20) & 15)
                * (1.0D - environmentWeight) + ((environment >> 20) & 15) * environmentWeight);
        return block << 4 | sky << 20;
    }

    /**
     * Clamps its input first, so the cubic easing always stays within 0 to 1.
     */
    private static double smoothstep(double value) {
        double x = clamp(value, 0.0D, 1.0D);
        return x * x * (3.0D - 2.0D * x);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
