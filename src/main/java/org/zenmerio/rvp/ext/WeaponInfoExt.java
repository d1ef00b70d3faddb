package org.zenmerio.rvp.ext;

/**
 * RVP keys of one weapon entry (the vehicle mod's WeaponInfo) of a weapon station.
 */
public interface WeaponInfoExt {
    /** True when the weapon fires single shots even while its station is in FULL_SALVO. */
    boolean ywzj_rvp$fullSalvoImmune();
}
