/*
 * Holds fuse_data as Gson reads it, and every getter returns its field unchanged, so zero or
 * negative distances and ticks reach callers as written. The airburst damage and radius are boxed.
 * The matching has...Override methods tell whether the JSON set them, and their value getters are
 * package-private, so only code in this package reads the values.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

/**
 * fuse_data: programmable airburst (with optional blast overrides), AHEAD programming, life-end
 * detonation, ground-proximity, proximity and top-attack fuses. Distances in blocks, times in ticks.
 */
public class RVP_FuseData {
    @SerializedName("programmable_airburst") private boolean programmableAirburst;
    @SerializedName("ahead") private boolean aheadEnabled;
    /**
     * Null when the JSON leaves it out; the value getters below return that null, so call them
     * only after the matching has...Override check.
     */
    @SerializedName("airburst_explosion_damage") private Float airburstExplosionDamage;
    @SerializedName("airburst_explosion_radius") private Float airburstExplosionRadius;
    @SerializedName("detonate_on_life_end") private boolean detonateOnLifeEnd;
    /**
     * Primitive fields, so a missing key reads as 0, and a missing switch reads as false.
     */
    @SerializedName("ground_proximity_fuse_distance") private float groundProximityFuseDistance;
    @SerializedName("ground_proximity_fuse_arm_tick") private int groundProximityFuseArmTick;
    @SerializedName("proximity_fuse_height") private float proximityFuseHeight;
    @SerializedName("proximity_fuse_tick") private int proximityFuseTick;
    @SerializedName("proximity_fuse_anti_torpedo") private boolean proximityFuseAntiTorpedo;
    @SerializedName("top_attack_fuse") private boolean topAttackFuseEnabled;
    @SerializedName("top_attack_fuse_distance") private float topAttackFuseDistance;
    @SerializedName("top_attack_fuse_arm_tick") private int topAttackFuseArmTick;

    public boolean isProgrammableAirburst() { return programmableAirburst; }
    public boolean isAheadEnabled() { return aheadEnabled; }
    public boolean hasAirburstExplosionDamageOverride() { return airburstExplosionDamage != null; }
    public boolean hasAirburstExplosionRadiusOverride() { return airburstExplosionRadius != null; }
    /**
     * Package-private and possibly null; unboxing it while null throws NullPointerException.
     */
    Float getAirburstExplosionDamage() { return airburstExplosionDamage; }
    Float getAirburstExplosionRadius() { return airburstExplosionRadius; }
    public boolean isDetonateOnLifeEnd() { return detonateOnLifeEnd; }
    public float getGroundProximityFuseDistance() { return groundProximityFuseDistance; }
    public int getGroundProximityFuseArmTick() { return groundProximityFuseArmTick; }
    public float getProximityFuseHeight() { return proximityFuseHeight; }
    public int getProximityFuseTick() { return proximityFuseTick; }
    public boolean isProximityFuseAntiTorpedo() { return proximityFuseAntiTorpedo; }
    public boolean isTopAttackFuseEnabled() { return topAttackFuseEnabled; }
    public float getTopAttackFuseDistance() { return topAttackFuseDistance; }
    public int getTopAttackFuseArmTick() { return topAttackFuseArmTick; }
}
