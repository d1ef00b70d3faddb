/*
 * Maps lifetime progress to a halo fade factor for one of four curve shapes. Only FLASH_HOLD uses
 * the tuning arguments, clamping them or replacing non-finite ones with defaults. peakHoldFade
 * turns a tick age into progress for PEAK_HOLD_FADE.
 */
package org.zenmerio.rvp.light;

/** 光晕的可选衰减曲线。 */
public enum RVP_HaloDecayCurve {
    ORIGINAL("原有衰减"),
    LINEAR("线性衰减"),
    FLASH_HOLD("快降后保持"),
    PEAK_HOLD_FADE("高亮保持后淡出");

    private final String title;

    RVP_HaloDecayCurve(String title) {
        this.title = title;
    }

    public String title() {
        return this.title;
    }

    /**
     * 根据生命周期进度计算光晕淡出系数，结果约束在 [0, 1]。
     *
     * @param progress 0 到 1 的生命周期进度
     * @param originalFade 原有衰减系数
     * @param rapidDropFraction 快速下降结束时的生命周期比例
     * @param sustainedFade 保持阶段达到的淡出系数
     * @param rapidFadeEnd 进入后期淡出的生命周期比例
     * @return 该层淡出系数
     */
    public float fade(float progress, float originalFade, float rapidDropFraction,
            float sustainedFade, float rapidFadeEnd) {
        // Non-finite or finished progress ends the halo for every curve, including ORIGINAL.
        if (!Float.isFinite(progress) || progress >= 1.0F) {
            return 0.0F;
        }
        float clamped = Math.max(0.0F, progress);
        if (this == ORIGINAL) {
            return Float.isFinite(originalFade)
                    ? Math.max(0.0F, Math.min(1.0F, originalFade)) : 0.0F;
        }
        if (this == LINEAR) {
            return 1.0F - clamped;
        }
        if (this == PEAK_HOLD_FADE) {
            float remaining = 1.0F - clamped;
            // Smoothstep of the remaining fraction: progress 0.75 gives 0.0625 * 2.5 = 0.156.
            return remaining * remaining * (3.0F - 2.0F * remaining);
        }

        // Only FLASH_HOLD reaches here: a cubic drop from 1 to hold before drop, a flat hold, then
        // a smoothstep from hold to 0 after fadeStart.
        float drop = bounded(rapidDropFraction, 0.001F, 0.5F, 0.10F);
        float hold = bounded(sustainedFade, 0.0F, 1.0F, 0.15F);
        float fadeStart = bounded(rapidFadeEnd, 0.5F, 0.99F, 0.80F);
        if (clamped < drop) {
            // With drop 0.10 and hold 0.15, progress 0.05 gives rapid 0.5 and 0.15 + 0.85 * 0.125
            // ≈ 0.256.
            float rapid = 1.0F - clamped / drop;
            return hold + (1.0F - hold) * (rapid * rapid * rapid);
        }
        if (clamped <= fadeStart) {
            return hold;
        }

        float tail = (1.0F - clamped) / (1.0F - fadeStart);
        return hold * (tail * tail * (3.0F - 2.0F * tail));
    }

    public static float peakHoldFade(double ageTicks, float holdTicks, float fadeTicks) {
        if (!Double.isFinite(ageTicks) || !Float.isFinite(fadeTicks) || fadeTicks <= 0.0F) {
            return 0.0F;
        }
        float hold = Float.isFinite(holdTicks) ? Math.max(0.0F, holdTicks) : 0.0F;
        // Progress is negative, so clamped to full brightness, until age passes holdTicks; hold
        // 10, fade 20, age 20 gives progress 0.5 and fade 0.5.
        float progress = (float) ((Math.max(0.0, ageTicks) - hold) / fadeTicks);
        return PEAK_HOLD_FADE.fade(progress, 1.0F, 0.10F, 0.15F, 0.80F);
    }

    private static float bounded(float value, float min, float max, float fallback) {
        return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }
}
