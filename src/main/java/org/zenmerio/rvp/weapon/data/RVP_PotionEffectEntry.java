package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

/**
 * 单条药水效果条目。
 *
 * <h2>字段语义</h2>
 * <ul>
 *   <li>{@code effect}：效果注册名；为空时条目不生效。</li>
 *   <li>{@code duration_ticks}：效果持续 tick 数（default 100，最小 1）。</li>
 *   <li>{@code amplifier}：0 表示等级 I，1 = II，以此类推（最小 0）。</li>
 *   <li>{@code targets}：作用范围，小写化处理，默认 {@code all}。</li>
 * </ul>
 */
public class RVP_PotionEffectEntry {
    @SerializedName("effect")
    private String effect = "";

    @SerializedName("duration_ticks")
    private int durationTicks = 100;

    @SerializedName("amplifier")
    private int amplifier = 0;

    @SerializedName("targets")
    private String targets = "all";

    /**
     * A null or blank effect makes the entry inactive, although getEffect still returns a trimmed
     * or empty string.
     */
    public boolean isActive() {
        return effect != null && !effect.isBlank();
    }

    public String getEffect() {
        return effect == null ? "" : effect.trim();
    }

    public int getDurationTicks() {
        return Math.max(durationTicks, 1);
    }

    public int getAmplifier() {
        return Math.max(amplifier, 0);
    }

    public String getTargets() {
        // Null or blank targets fall back to "all". Other values are trimmed and lower-cased, so
        // "ALL " becomes "all".
        return targets == null || targets.isBlank() ? "all" : targets.trim().toLowerCase();
    }
}
