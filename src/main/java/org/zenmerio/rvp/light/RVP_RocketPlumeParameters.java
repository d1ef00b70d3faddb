/*
 * Holds fixed rocket plume settings plus two helpers. scale() resolves a configured size
 * multiplier. transition() gives a 0 to 1 gate that rises over the ignition window and falls over
 * the burnout window. Both window lengths are read from runtime tuning parameters.
 */
package org.zenmerio.rvp.light;

/** 火箭尾焰的共享运行参数。 */
public final class RVP_RocketPlumeParameters {
    public static final boolean ENABLED = true;
    public static final boolean ORIGINAL_MODEL_ENABLED = false;
    public static final boolean ROUND_SOURCE_ENABLED = false;
    public static final float DEFAULT_SCALE = 0.3F;
    public static final float BASE_LENGTH = 10.0F;
    public static final float BASE_RADIUS = 1.5F;
    public static final float IGNITION_TRANSITION_TICKS = 3.0F;
    public static final float BURNOUT_TRANSITION_TICKS = 6.0F;
    public static final float BLOOM_INPUT_PEAK = 12.0F;
    public static final float BLOOM_BLUR_STEP = 1.0F;
    public static final int MAX_VISIBLE = 128;
    public static final int MAX_TRACKED = 256;

    private RVP_RocketPlumeParameters() {
    }

    /** 将可被配置删除的倍数恢复为内置默认值，并拒绝非有限值。 */
    public static float scale(Float configured) {
        float scale = configured != null ? configured : DEFAULT_SCALE;
        // A null, non-positive or non-finite multiplier, or one whose product with BASE_LENGTH
        // overflows, falls back to 0.3.
        return Float.isFinite(scale) && scale > 0.0F && Float.isFinite(BASE_LENGTH * scale)
                ? scale : DEFAULT_SCALE;
    }

    /** 点火与燃尽两端的平滑过渡门控。 */
    public static float transition(double ageTicks, double remainingTicks) {
        if (remainingTicks <= 0.0D) {
            return 0.0F;
        }
        // The two gates multiply, so with a 3-tick ignition window, age 1.5 and ample remaining
        // time give 0.5.
        return transitionGate(ageTicks,
                RVP_RocketPlumeRuntimeTuning.Parameter.IGNITION_TICKS.value())
                * transitionGate(remainingTicks,
                RVP_RocketPlumeRuntimeTuning.Parameter.BURNOUT_TICKS.value());
    }

    private static float transitionGate(double elapsedTicks, float durationTicks) {
        if (durationTicks == 0.0F) {
            // A zero-length window becomes a hard step instead of dividing by zero.
            return elapsedTicks >= 0.0D ? 1.0F : 0.0F;
        }
        return smooth(elapsedTicks / durationTicks);
    }

    private static float smooth(double progress) {
        // NaN progress maps to 0, so an undefined ratio closes the gate instead of propagating.
        double bounded = Double.isNaN(progress) ? 0.0D : Math.max(0.0D, Math.min(1.0D, progress));
        return (float) (bounded * bounded * (3.0D - 2.0D * bounded));
    }
}
