/*
 * Extends the vehicle mod's explosion data with RVP's own blast keys, which Gson reads alongside
 * the inherited ones. The underwater values are boxed, so a missing key stays null rather than 0.
 * The damage factor falls back to RVP_DamageFactor.DEFAULT.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;

/**
 * detonate_data.explosion_data (or the vehicle mod's top-level explosion): the blast, its block
 * damage, its underwater values and the damage factor per target. radius is the vehicle mod's key.
 */
public class RVP_Explosion extends BaseVehicleWeaponData.Explosion {
    /**
     * These three are public fields that are read and written directly, unlike the underwater
     * values, which sit behind getters.
     */
    @SerializedName("explode") public boolean explode;
    @SerializedName("damage") public float damage;
    @SerializedName("destroy_block") public boolean destroyBlock;
    @SerializedName("damage_in_water") private Float damageInWater;
    @SerializedName("radius_in_water") private Float radiusInWater;
    @SerializedName("explosion_damage_factor") @JsonAdapter(RVP_DamageFactorAdapter.class) private RVP_DamageFactor explosionDamageFactor;

    /** Null unless the JSON sets an underwater damage. */
    @Nullable public Float getDamageInWater() { return damageInWater; }

    /** Null unless the JSON sets an underwater radius. */
    @Nullable public Float getRadiusInWater() { return radiusInWater; }

    public RVP_DamageFactor getExplosionDamageFactor() {
        // A missing or JSON-null factor gives the shared default, so this getter never returns
        // null.
        return explosionDamageFactor == null ? RVP_DamageFactor.DEFAULT : explosionDamageFactor;
    }
}
