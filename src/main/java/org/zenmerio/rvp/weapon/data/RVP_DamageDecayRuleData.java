/*
 * Maps one decay rule from JSON and turns a distance or angle into a damage multiplier through
 * factorAt; getType falls back to DISTANCE when the type is null.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of collision_data.damage_decay_rules. A distance rule scales damage by the flight
 * distance (blocks), an angle rule by the incidence angle (degrees from the surface normal):
 * 1 up to start, start_factor at start, falling linearly to end_factor at end and beyond.
 */
public class RVP_DamageDecayRuleData {
    @SerializedName("type") private Type type = Type.DISTANCE;
    @SerializedName("start") private float start;
    @SerializedName("end") private float end;
    @SerializedName("start_factor") private float startFactor = 1.0f;
    @SerializedName("end_factor") private float endFactor = 1.0f;

    @JsonAdapter(RVP_WeaponDataJson.StrictEnumFactory.class)
    public enum Type {
        DISTANCE,
        ANGLE
    }

    public Type getType() { return type == null ? Type.DISTANCE : type; }

    /** The factor at a value; an end at or before the start is a step at the start. */
    public double factorAt(double value) {
        if (value < start) return 1.0D;
        // Once the value reaches start, a rule whose end is not after its start returns
        // end_factor, because the value is then also at or past end.
        if (end <= start || value >= end) return value >= end ? endFactor : startFactor;
        // Example: start 10, end 30, start_factor 1 and end_factor 0.4 at value 20 give t 0.5 and
        // a factor of 0.7.
        double t = (value - start) / (end - start);
        return startFactor + (endFactor - startFactor) * t;
    }
}
