/*
 * Adds a Gson-read boolean to WeaponInfo and exposes it through WeaponInfoExt; other code reaches
 * it by casting a WeaponInfo to that interface.
 */
package org.zenmerio.rvp.mixin;

import com.google.gson.annotations.SerializedName;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.zenmerio.rvp.ext.WeaponInfoExt;
import org.zenmerio.vehicle.vehicle.pojo.WeaponInfo;

/** Extra key of one weapon entry of a weapon part's JSON. */
@Mixin(value = WeaponInfo.class, remap = false)
public class WeaponInfoMixin implements WeaponInfoExt {
    /** Read by InputHandlerFullSalvoImmuneMixin: the weapon fires single shots in FULL_SALVO. */
    @SerializedName("rvp_full_salvo_immune")
    @Unique
    private boolean ywzj_rvp$fullSalvoImmune;

    @Override
    public boolean ywzj_rvp$fullSalvoImmune() {
        // False when the weapon entry omits the key.
        return ywzj_rvp$fullSalvoImmune;
    }
}
