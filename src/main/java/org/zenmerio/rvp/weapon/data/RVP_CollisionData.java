/*
 * Holds collision_data as Gson reads it and hands out values with fallbacks. A missing or null
 * damage factor becomes RVP_DamageFactor.DEFAULT, a negative bounce count becomes 0, and a null
 * decay-rule list becomes an empty one. The other fields are returned as read, and keys the JSON
 * leaves out keep their initial values.
 */
package org.zenmerio.rvp.weapon.data;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

/**
 * collision_data: direct-hit damage and its factor per target, bouncing (count, the incidence
 * angle in degrees at or above which the round bounces, and whether it bounces off vehicles) and
 * the damage decay rules.
 */
public class RVP_CollisionData {
    @SerializedName("direct_damage") private float directDamage;
    @SerializedName("direct_damage_factor") @JsonAdapter(RVP_DamageFactorAdapter.class) private RVP_DamageFactor directDamageFactor;
    @SerializedName("bounce") private int bounce;
    @SerializedName("bounce_incidence_angle") private float bounceIncidenceAngle = 75.0f;
    @SerializedName("bounce_on_vehicle") private boolean bounceOnVehicle;
    @SerializedName("damage_decay_rules") private List<RVP_DamageDecayRuleData> damageDecayRules = new ArrayList<>();

    public float getDirectDamage() { return directDamage; }

    public RVP_DamageFactor getDirectDamageFactor() {
        return directDamageFactor == null ? RVP_DamageFactor.DEFAULT : directDamageFactor;
    }

    /**
     * A negative bounce count, e.g. -2, reads as 0, so callers may loop that many times without a
     * sign check.
     */
    public int getBounce() { return Math.max(0, bounce); }
    public float getBounceIncidenceAngle() { return bounceIncidenceAngle; }
    public boolean isBounceOnVehicle() { return bounceOnVehicle; }

    public List<RVP_DamageDecayRuleData> getDamageDecayRules() {
        // A set list is returned itself, so changes made through it reach this object; the empty
        // fallback from List.of() is unmodifiable.
        return damageDecayRules == null ? List.of() : damageDecayRules;
    }
}
