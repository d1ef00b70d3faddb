/*
 * Gson-bound settings for the detonation's visual effect. The effect type and preset stay null
 * when unset, and getExperimental builds a fresh default on each call while its key is null.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * visual_effect_data: the detonation's visual effect (which client effect and preset draw it, at
 * what scale and for how long) and the opt-in experimental switches.
 */
public class RVP_VisualEffectData {
    @SerializedName("effect_type") private ResourceLocation effectType;
    @SerializedName("preset") private ResourceLocation preset;
    /**
     * The scale is returned as read, with no bound applied.
     */
    @SerializedName("scale") private float scale = 1.0f;
    @SerializedName("duration_ticks") private int durationTicks = 40;
    @SerializedName("experimental") private RVP_VisualEffectExperimentalData experimental = new RVP_VisualEffectExperimentalData();

    @Nullable public ResourceLocation getEffectType() { return effectType; }
    @Nullable public ResourceLocation getPreset() { return preset; }
    public float getScale() { return scale; }
    /**
     * Held to at least 1 tick: 0 or -5 gives 1, while an absent key keeps the default of 40.
     */
    public int getDurationTicks() { return Math.max(1, durationTicks); }

    public RVP_VisualEffectExperimentalData getExperimental() {
        return experimental == null ? new RVP_VisualEffectExperimentalData() : experimental;
    }
}
