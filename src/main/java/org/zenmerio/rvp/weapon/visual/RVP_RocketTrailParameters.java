/*
 * Holds fixed limits for rocket trail rendering and works out a trail's hold and fade lifetime
 * from the remaining burn ticks, runtime tuning and a requested fade, capped at 300 ticks in
 * total. It also reports whether the volumetric trail or the particle path is active, read from
 * the client config.
 */
package org.zenmerio.rvp.weapon.visual;

import org.zenmerio.rvp.config.RVP_ClientConfig;

public final class RVP_RocketTrailParameters {
    public static final int MAX_SOURCES = 128;
    public static final int MAX_STORED_SEGMENTS = 16_384;
    public static final int MAX_SEGMENTS_PER_SOURCE = 1_024;
    public static final int MAX_VISIBLE_SEGMENTS = 2_048;
    public static final double MAX_SCREEN_COVERAGE = 32.0D;
    public static final double EXTERIOR_SCREEN_RESERVE = 24.0D;
    public static final int MAX_SEGMENTS_PER_UPDATE = 32;
    public static final double MAX_JOIN_DISTANCE = 512.0D;
    public static final double MAX_SEGMENT_LENGTH = 32.0D;
    public static final int RAY_STEPS = 24;
    public static final int WASH_PUFFS_PER_TICK = 2;
    public static final float WASH_DENSITY = 1.5F;
    private static final int MAX_LIFETIME_TICKS = 300;

    public record Lifetime(int holdTicks, int fadeTicks) {
        public int totalTicks() { return this.holdTicks + this.fadeTicks; }
    }

    public static Lifetime resolveLifetime(int remainingBurnTicks, int configuredHoldMinTicks, long requestedFadeTicks) {
        // Hold covers the remaining burn plus a buffer, but never less than the configured minimum;
        // hold and fade together stay within the lifetime cap.
        long requestedHold = Math.max(
                (long) Math.max(0, remainingBurnTicks) + RVP_RocketFlameRuntimeTuning.resolveHoldBufferTicks(),
                RVP_RocketFlameRuntimeTuning.resolveHoldMinTicks(configuredHoldMinTicks));
        // Fade is clamped first and so takes priority: a requested fade of 400 gives fade 300 and
        // leaves hold 0.
        int fade = (int) Math.min(MAX_LIFETIME_TICKS, requestedFadeTicks);
        // Hold gets only what fade leaves: fade 100 allows at most 200 hold ticks, even if burn
        // plus buffer asks for 250.
        int hold = (int) Math.min(requestedHold, MAX_LIFETIME_TICKS - fade);
        return new Lifetime(hold, fade);
    }

    /** Whether the volumetric trail is enabled in the client config. */
    public static boolean volumeEnabled() {
        return RVP_ClientConfig.isRocketTrailVolumeEnabled();
    }

    public static boolean originalParticlesEnabled() {
        // This is always the opposite of the volume setting, so exactly one trail path is active
        // for each config read.
        return !volumeEnabled();
    }

    private RVP_RocketTrailParameters() {
    }
}
