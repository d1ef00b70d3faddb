/*
 * Turns a light's age, configured lifetime and decay settings into a brightness multiplier that
 * depends only on those inputs. durationTicks() divides the lifetime by a clamped scale, and
 * fade() multiplies a power curve on the remaining fraction by a smoothstep over the last 20%, so
 * brightness reaches zero at the end.
 */
package org.zenmerio.rvp.light;

/**
 * 动态光源生命周期的确定性衰减曲线。
 */
public final class RVP_TransientLightTimeline {
    public static final float MIN_DECAY_SCALE = 0.05F;

    /** 留出最终 20% 的归一化生命周期作为平滑收束区。 */
    private static final float SMOOTH_TAIL_FRACTION = 0.2F;

    private RVP_TransientLightTimeline() {
    }

    /** 当前缩放下的总生命周期，至少为 1 刻。 */
    public static float durationTicks(final int configuredLifeTicks, final float decayScaleRaw) {
        return Math.max(1.0F, configuredLifeTicks / effectiveScale(decayScaleRaw));
    }

    /**
     * @return [0, 1] 的亮度倍数。
     */
    public static float fade(
        final double ageTicks,
        final int configuredLifeTicks,
        final float baseDecay,
        final float decayScaleRaw
    ) {
        final float durationTicks = durationTicks(configuredLifeTicks, decayScaleRaw);
        if (ageTicks >= durationTicks) {
            return 0.0F;
        }
        // Example: duration 10, age 9 gives remaining 0.1, tail 0.5, tailSmooth 0.5; with
        // baseDecay 1 and scale 1, timeCurve 0.1, so the result is 0.05.
        final float remaining = (float)Math.max(0.0D, Math.min(1.0D, 1.0D - Math.max(0.0D, ageTicks) / durationTicks));
        final float tail = Math.min(1.0F, remaining / SMOOTH_TAIL_FRACTION);
        final float tailSmooth = tail * tail * (3.0F - 2.0F * tail);
        final float timeCurve = (float)Math.pow(remaining, Math.max(0.0F, baseDecay) * effectiveScale(decayScaleRaw));
        return timeCurve * tailSmooth;
    }

    private static float effectiveScale(final float decayScaleRaw) {
        // A scale below 0.05 is raised to 0.05, capping duration at 20 times the lifetime.
        return Float.isFinite(decayScaleRaw) ? Math.max(MIN_DECAY_SCALE, decayScaleRaw) : 1.0F;
    }
}
