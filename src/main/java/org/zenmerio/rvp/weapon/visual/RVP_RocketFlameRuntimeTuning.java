/*
 * Holds fixed trail defaults, and resolver methods that return a weapon's configured value or the
 * default when it is null. Only the fade and hold tick counts are clamped to 0 or more. Spawn
 * interval, density, alpha hold ratio and step return configured values unchanged, including zero
 * or negatives. The hold buffer and smoke grey values have no configured form and always return
 * their constants.
 */
package org.zenmerio.rvp.weapon.visual;

import org.jetbrains.annotations.Nullable;

/**
 * Defaults of the rocket-flame smoke trail: a weapon's effects may set each trail value, and the
 * values it leaves out (null) resolve here.
 */
public final class RVP_RocketFlameRuntimeTuning {
    public static final boolean ENABLED = true;
    public static final int SPAWN_INTERVAL_TICKS = 1;
    public static final float DENSITY_SCALE = 1.0F;
    public static final int FADE_TICKS = 40;
    public static final int FADE_RANDOM_TICKS = 20;
    public static final int HOLD_MIN_TICKS = 20;
    /** Ticks the trail holds past the motor's remaining burn. */
    public static final int HOLD_BUFFER_TICKS = 10;
    public static final float ALPHA_HOLD_RATIO = 0.35F;
    public static final float SMOKE_GREY_MIN = 0.55F;
    public static final float SMOKE_GREY_SPREAD = 0.2F;
    public static final float STEP = 1.0F;

    private RVP_RocketFlameRuntimeTuning() {
    }

    public static boolean resolveEnabled(@Nullable Boolean configured) {
        // configured is unboxed only after the null check, so a null never throws.
        return configured != null ? configured : ENABLED;
    }

    public static int resolveSpawnInterval(@Nullable Integer configured) {
        return configured != null ? configured : SPAWN_INTERVAL_TICKS;
    }

    public static float resolveDensityScale(@Nullable Float configured) {
        return configured != null ? configured : DENSITY_SCALE;
    }

    public static int resolveFadeTicks(@Nullable Integer configured) {
        // A configured -5 gives 0, while null gives the 40-tick default.
        return configured != null ? Math.max(0, configured) : FADE_TICKS;
    }

    public static int resolveFadeRandomTicks(@Nullable Integer configured) {
        return configured != null ? Math.max(0, configured) : FADE_RANDOM_TICKS;
    }

    public static int resolveHoldMinTicks(@Nullable Integer configured) {
        return configured != null ? Math.max(0, configured) : HOLD_MIN_TICKS;
    }

    public static int resolveHoldBufferTicks() {
        return HOLD_BUFFER_TICKS;
    }

    public static float resolveAlphaHoldRatio(@Nullable Float configured) {
        // The configured ratio is returned as given and is not limited to the 0 to 1 range.
        return configured != null ? configured : ALPHA_HOLD_RATIO;
    }

    public static float resolveSmokeGreyMin() {
        return SMOKE_GREY_MIN;
    }

    public static float resolveSmokeGreySpread() {
        return SMOKE_GREY_SPREAD;
    }

    public static float resolveStep(@Nullable Float configured) {
        return configured != null ? configured : STEP;
    }
}
