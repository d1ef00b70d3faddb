/*
 * Lists the trigger modes that fire_data.fire_mode may name; Gson reads them through
 * RVP_WeaponDataJson.StrictEnumFactory.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.JsonAdapter;

/**
 * How the trigger fires. CHARGE, MINIGUN and RAILGUN build up charge (fire_data.charge_tick)
 * before the shot or the spin-up.
 */
@JsonAdapter(RVP_WeaponDataJson.StrictEnumFactory.class)
public enum RVP_EnumFireMode {
    AUTO,
    SEMI,
    CHARGE,
    MINIGUN,
    RAILGUN
}
