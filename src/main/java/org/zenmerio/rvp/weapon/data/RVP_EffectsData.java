/*
 * Holds effects_data as Gson reads it. The boxed trail fields stay null when the JSON leaves them
 * out, and their getters return that null, so callers can tell a missing value from a set one.
 * Only the calibre and the minimum hold resolve their defaults here. hasCaliberOverride shows
 * whether the calibre was set, which getCaliber alone cannot show.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

import org.zenmerio.rvp.weapon.visual.RVP_RocketFlameRuntimeTuning;

/**
 * effects_data: the round's calibre (mm), impact sparks on vehicles and blocks, and the missile's
 * own smoke trail. Trail values left out are null, so the runtime tuning supplies them; the minimum
 * hold, which the trail's lifetime takes as an int, gets the tuning's default here.
 */
public class RVP_EffectsData {
    /** The calibre assumed when none is set. */
    public static final float DEFAULT_CALIBER = 7.62f;

    /**
     * Boxed so a missing calibre is null rather than 0; getCaliber and hasCaliberOverride both
     * rely on that.
     */
    @SerializedName("caliber") private Float caliber;
    @SerializedName("vehicle_impact_sparks") private boolean vehicleImpactSparks;
    @SerializedName("missile_native_trail_rocket_flame") private boolean missileNativeTrailRocketFlame;
    /**
     * A Boolean rather than a boolean: null means the JSON did not say, and the choice is left to
     * the caller.
     */
    @SerializedName("missile_native_trail_enabled") private Boolean missileNativeTrailEnabled;
    @SerializedName("missile_native_trail_spawn_interval_tick") private Integer missileNativeTrailSpawnIntervalTick;
    @SerializedName("missile_native_trail_density_scale") private Float missileNativeTrailDensityScale;
    @SerializedName("missile_native_trail_fade_ticks") private Integer missileNativeTrailFadeTicks;
    @SerializedName("missile_native_trail_fade_random_ticks") private Integer missileNativeTrailFadeRandomTicks;
    @SerializedName("missile_native_trail_hold_min_ticks") private Integer missileNativeTrailHoldMinTicks;
    @SerializedName("missile_native_trail_alpha_hold_ratio") private Float missileNativeTrailAlphaHoldRatio;
    @SerializedName("missile_native_trail_step") private Float missileNativeTrailStep;

    /**
     * True only when the JSON set a calibre, even one equal to 7.62.
     */
    public boolean hasCaliberOverride() { return caliber != null; }

    /** The configured calibre, or 7.62 when none is set. */
    public Float getCaliber() { return caliber == null ? DEFAULT_CALIBER : caliber; }

    public boolean isVehicleImpactSparks() { return vehicleImpactSparks; }
    public boolean isMissileNativeTrailRocketFlame() { return missileNativeTrailRocketFlame; }
    /**
     * Returns null when the JSON left the switch out, so unboxing the result without a check
     * throws.
     */
    @Nullable public Boolean isMissileNativeTrailEnabled() { return missileNativeTrailEnabled; }
    @Nullable public Integer getMissileNativeTrailSpawnIntervalTick() { return missileNativeTrailSpawnIntervalTick; }
    @Nullable public Float getMissileNativeTrailDensityScale() { return missileNativeTrailDensityScale; }
    @Nullable public Integer getMissileNativeTrailFadeTicks() { return missileNativeTrailFadeTicks; }
    @Nullable public Integer getMissileNativeTrailFadeRandomTicks() { return missileNativeTrailFadeRandomTicks; }
    /** The trail's minimum hold, or the runtime tuning's when none is set. */
    public int getMissileNativeTrailHoldMinTicks() {
        // Unboxes a set value, and null gives HOLD_MIN_TICKS, so unlike the other trail getters
        // this one never returns null.
        return missileNativeTrailHoldMinTicks == null ? RVP_RocketFlameRuntimeTuning.HOLD_MIN_TICKS : missileNativeTrailHoldMinTicks;
    }
    @Nullable public Float getMissileNativeTrailAlphaHoldRatio() { return missileNativeTrailAlphaHoldRatio; }
    @Nullable public Float getMissileNativeTrailStep() { return missileNativeTrailStep; }
}
