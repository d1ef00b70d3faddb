/*
 * Feeds client-side smoke trail samples for a rocket projectile into the shared
 * RVP_RocketTrailManager instance. emit first checks the world, pause state and effect settings.
 * It then brings the manager up to the current world and tick, binds the entity id to its UUID,
 * builds a Profile from tuned effect values and appends the newest head position. wash adds two
 * spreading puffs at an impact point. Both use a deterministic hash of entity id and tick, so
 * repeated calls for the same id and tick pick the same fade, grey and direction.
 */
package org.zenmerio.rvp.client.light;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.weapon.data.RVP_EffectsData;
import org.zenmerio.rvp.weapon.visual.RVP_RocketFlameRuntimeTuning;
import org.zenmerio.rvp.weapon.visual.RVP_RocketTrailParameters;

/**
 * 将活跃的原版 missile 事件转换为连续时间的体积弹道烟尘样本。
 */
public final class RVP_RocketTrailEmitter {
    private RVP_RocketTrailEmitter() {
    }

    /** 为导弹头部追加一段连接到上一个位置的柔软弹道烟 */
    public static void emit(RVP_BaseBullet projectile, RVP_EffectsData effects, Vec3 newest,
                            Vec3 exhaustDirection, float scale, int remainingBurnTicks,
                            boolean trustedRemotePresentation) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!RVP_RocketTrailParameters.volumeEnabled() || minecraft.f_91073_ == null
                || projectile.m_9236_() != minecraft.f_91073_
                || effects == null || !effects.isMissileNativeTrailRocketFlame()
                || minecraft.m_91104_()) {
            return;
        }
        RVP_RocketTrailManager manager = RVP_RocketTrailManager.INSTANCE;
        // beginWorld must run before any append or stop, so expired segments are pruned and a
        // level change resets the store. bindIdentity then drops the old head if this numeric id
        // now belongs to another flight.
        manager.beginWorld(minecraft.f_91073_, minecraft.f_91073_.m_46467_());
        manager.bindIdentity(projectile.m_19879_(), projectile.m_20148_());
        // Unlike the first check, these cases call stop, which clears the head so the next
        // accepted sample starts a new run instead of bridging the gap.
        if (!Float.isFinite(scale) || scale <= 0.0F
                || !RVP_RocketFlameRuntimeTuning.resolveEnabled(effects.isMissileNativeTrailEnabled())
                || RVP_ClientHitlState.shouldSuppressParticleNearActiveMissile(newest.f_82479_, newest.f_82480_, newest.f_82481_)) {
            manager.stop(projectile.m_19879_());
            return;
        }
        int spawnEvery = Math.max(1, RVP_RocketFlameRuntimeTuning.resolveSpawnInterval(effects.getMissileNativeTrailSpawnIntervalTick()));
        // Emits only on ticks divisible by spawnEvery. With 3, tick 30 appends while 31 and 32
        // return without stopping, and the maxGap of at least 3 × spawnEvery below lets tick 33
        // connect to the head left at tick 30.
        if (minecraft.f_91073_.m_46467_() % spawnEvery != 0L) {
            return;
        }
        float density = RVP_RocketFlameRuntimeTuning.resolveDensityScale(effects.getMissileNativeTrailDensityScale());
        if (!Float.isFinite(density) || density <= 0.0F) {
            manager.stop(projectile.m_19879_());
            return;
        }
        int fadeBase = RVP_RocketFlameRuntimeTuning.resolveFadeTicks(effects.getMissileNativeTrailFadeTicks());
        int fadeRandom = RVP_RocketFlameRuntimeTuning.resolveFadeRandomTicks(effects.getMissileNativeTrailFadeRandomTicks());
        float fadeRandomness = random01(projectile.m_19879_(), minecraft.f_91073_.m_46467_());
        // Example: fadeBase 40, fadeRandom 20 and hash 0.5 give 40 + 10 = 50 requested fade ticks,
        // which resolveLifetime weighs against the remaining burn time.
        long requestedFadeTicks = (long) fadeBase + (fadeRandom > 0 ? (int) (fadeRandomness * fadeRandom) : 0);
        RVP_RocketTrailParameters.Lifetime lifetime = RVP_RocketTrailParameters.resolveLifetime(
                remainingBurnTicks, effects.getMissileNativeTrailHoldMinTicks(), requestedFadeTicks);
        float alphaHold = RVP_RocketFlameRuntimeTuning.resolveAlphaHoldRatio(effects.getMissileNativeTrailAlphaHoldRatio());
        float grey = RVP_RocketFlameRuntimeTuning.resolveSmokeGreyMin()
                + RVP_RocketFlameRuntimeTuning.resolveSmokeGreySpread() * random01(projectile.m_19879_(), 0L);
        grey = Math.max(0.0F, Math.min(1.0F, grey));
        float densityStep = RVP_RocketFlameRuntimeTuning.resolveStep(effects.getMissileNativeTrailStep());
        // The caps of 64 and 16 match the manager's valid check, which would drop the sample.
        // Spacing is step × 8 / density clamped to 4..32; e.g. step 1 and density 1 give 8.
        RVP_RocketTrailManager.Profile profile = new RVP_RocketTrailManager.Profile(
                Math.min(scale, 64.0F), Math.min(density, 16.0F), lifetime.holdTicks(), lifetime.fadeTicks(),
                alphaHold, grey, Math.max(4.0D, Math.min(32.0D, densityStep * 8.0D / Math.max(0.05D, density))),
                Math.max(4, spawnEvery * 3), false);
        manager.append(projectile.m_19879_(), newest, exhaustDirection, profile, trustedRemotePresentation);
    }

    /**
     * 在给定位置向四周喷出两团短暂的灰白色冲刷烟。
     * 这是客户端视觉效果。
     */
    public static void wash(RVP_BaseBullet projectile, Vec3 impactSurface, float scale) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!RVP_RocketTrailParameters.volumeEnabled() || minecraft.f_91073_ == null
                || projectile.m_9236_() != minecraft.f_91073_
                || minecraft.m_91104_() || !Float.isFinite(scale) || scale <= 0.0F) {
            return;
        }
        RVP_RocketTrailManager manager = RVP_RocketTrailManager.INSTANCE;
        manager.beginWorld(minecraft.f_91073_, minecraft.f_91073_.m_46467_());
        manager.bindIdentity(projectile.m_19879_(), projectile.m_20148_());
        // Lifetime is (80 + 20·hash) × scale, clamped to 40..600 ticks; e.g. scale 1 with hash 0.5
        // gives 90, and scale 10 hits 600.
        int lifetime = Math.max(40, Math.min(600, Math.round((80.0F + 20.0F * random01(projectile.m_19879_(), minecraft.f_91073_.m_46467_())) * scale)));
        RVP_RocketTrailManager.Profile profile = new RVP_RocketTrailManager.Profile(
                Math.min(scale, 64.0F), 1.5F, 0, lifetime, 0.0F, 0.62F, 4.0D, 4, true);
        // The second puff adds half a turn plus its own hash (id + 173), so the two leave at
        // different angles with horizontal speed 0.24.
        for (int puff = 0; puff < 2; puff++) {
            double angle = (random01(projectile.m_19879_() + puff * 173, minecraft.f_91073_.m_46467_()) + puff * 0.5D)
                    * Math.PI * 2.0D;
            manager.addWash(projectile.m_19879_(), impactSurface,
                    new Vec3(Math.cos(angle) * 0.24D, 0.015D, Math.sin(angle) * 0.24D), profile);
        }
    }

    /** 轻量且稳定的 [0, 1) 哈希，用于客户端渐隐、灰度和方向变化。 */
    private static float random01(int identity, long tick) {
        long value = (long) identity * 0x9E3779B97F4A7C15L ^ tick * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        // Keeps the low 24 bits and divides by 2^24, so the result is below 1 and is represented
        // exactly as a float.
        return (float) (((value ^ (value >>> 27)) & 0xFFFFFFL) / 16_777_216.0D);
    }
}
