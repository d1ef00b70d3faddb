/*
 * Plain Gson-bound settings for one submunition payload. Keys left out keep the field
 * initializers, and the getters for kind and payloads_velocity also fall back when the JSON sets
 * them to null. resolveWeaponId turns the weapon text into an id relative to the parent weapon.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One payload of a release: what is spawned (an RVP weapon's projectile or an entity), how many
 * per event, its damage multiplier, whether it may release submunitions itself or explode, and
 * its velocity (a share of the parent's horizontal velocity plus an impulse [x, y, z] scaled by
 * 1 +- a random share of payloads_velocity_factor).
 */
public class RVP_SubmunitionPayloadData {
    @SerializedName("kind") private RVP_EnumSubmunitionPayloadKind kind = RVP_EnumSubmunitionPayloadKind.RVP_WEAPON;
    @SerializedName("weapon") private String weapon;
    /**
     * Returned by getCount as read, with no bound applied here.
     */
    @SerializedName("count") private int count = 1;
    /**
     * Boxed so an unset multiplier stays null, distinct from an explicit 0.
     */
    @SerializedName("damage_multiplier") private Float damageMultiplier;
    @SerializedName("allow_submunition") private boolean allowSubmunition;
    @SerializedName("suppress_explosion") private boolean suppressExplosion;
    @SerializedName("inherit_parent_horizontal_velocity") private boolean inheritParentHorizontalVelocity = true;
    @SerializedName("velocity_scale") private double velocityScale = 1.0D;
    /**
     * Default when payloads_velocity is absent; getPayloadsVelocity returns the same Vec3.f_82478_
     * constant when the field is null.
     */
    @SerializedName("payloads_velocity") private Vec3 payloadsVelocity = Vec3.f_82478_;
    @SerializedName("payloads_velocity_factor") private float payloadsVelocityFactor;

    public RVP_EnumSubmunitionPayloadKind getKind() {
        return kind == null ? RVP_EnumSubmunitionPayloadKind.RVP_WEAPON : kind;
    }

    /**
     * The payload's id; a bare path takes the parent weapon's namespace, so "bomblet" under
     * rvp:cluster gives rvp:bomblet. Null when unset or malformed.
     */
    @Nullable
    public ResourceLocation resolveWeaponId(@Nullable ResourceLocation parentId) {
        // Null, empty or whitespace-only text yields no id; otherwise the spaces around the text
        // are trimmed before resolving.
        if (weapon == null || weapon.isBlank()) return null;
        String text = weapon.trim();
        // Text that already has a colon, such as "minecraft:arrow", is used as written; with no
        // parent id a bare path is passed on unchanged.
        if (!text.contains(":") && parentId != null) text = parentId.m_135827_() + ":" + text;
        return ResourceLocation.m_135820_(text);
    }

    public int getCount() { return count; }
    @Nullable public Float getDamageMultiplier() { return damageMultiplier; }
    public boolean isAllowSubmunition() { return allowSubmunition; }
    public boolean isSuppressExplosion() { return suppressExplosion; }
    public boolean isInheritParentHorizontalVelocity() { return inheritParentHorizontalVelocity; }
    public double getVelocityScale() { return velocityScale; }
    public Vec3 getPayloadsVelocity() { return payloadsVelocity == null ? Vec3.f_82478_ : payloadsVelocity; }
    public float getPayloadsVelocityFactor() { return payloadsVelocityFactor; }
}
