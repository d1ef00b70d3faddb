/*
 * Lists the RVP weapon kinds and maps each one to its id in this mod's namespace; Gson reads the
 * JSON names through RVP_WeaponDataJson.StrictEnumFactory.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.JsonAdapter;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.rvp.RVP_MOD;

/**
 * The weapon kinds the vehicle mod loads as RVP weapons. Each kind is a weapon JSON "type" of
 * this mod, e.g. MISSILE is ywzj_rvp:missile and TARGETING_POD is ywzj_rvp:targeting_pod.
 */
@JsonAdapter(RVP_WeaponDataJson.StrictEnumFactory.class)
public enum RVP_EnumWeaponKind {
    MISSILE,
    ROCKET,
    MACHINEGUN,
    BOMB,
    TORPEDO,
    DISPENSER,
    LASER,
    TARGETING_POD;

    public ResourceLocation typeId() {
        // Locale.ROOT keeps the lowercasing independent of the system locale, so TARGETING_POD
        // always becomes targeting_pod.
        return RVP_MOD.modLocation(name().toLowerCase(java.util.Locale.ROOT));
    }
}
