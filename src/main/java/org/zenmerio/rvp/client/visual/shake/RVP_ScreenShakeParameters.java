/*
 * Holds the settings for one kind of shake: its length in ticks and, for each axis, an amplitude
 * in degrees and an angular frequency in radians per tick. The compact constructor rejects bad
 * values on creation, so the sampling code uses them without further checks.
 */
package org.zenmerio.rvp.client.visual.shake;

/**
 * 屏幕震动效果参数
 *
 * <p>各方向振幅和振荡频率可以独立设置，以制造不同方向的震动效果。
 */
public record RVP_ScreenShakeParameters(
        int durationTicks,
        float yawDegrees,
        float pitchDegrees,
        float rollDegrees,
        double yawRadiansPerTick,
        double pitchRadiansPerTick,
        double rollRadiansPerTick
) {
    public RVP_ScreenShakeParameters {
        if (durationTicks <= 0) {
            throw new IllegalArgumentException("震动持续游戏刻数必须大于零");
        }
        requireNonNegativeFinite(yawDegrees);
        requireNonNegativeFinite(pitchDegrees);
        requireNonNegativeFinite(rollDegrees);
        // The float amplitudes widen to double for the shared check. NaN and infinities fail, and
        // zero passes and silences that axis.
        requireNonNegativeFinite(yawRadiansPerTick);
        requireNonNegativeFinite(pitchRadiansPerTick);
        requireNonNegativeFinite(rollRadiansPerTick);
    }

    private static void requireNonNegativeFinite(double value) {
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException("震动振幅和角频率必须为有限非负数");
        }
    }
}
