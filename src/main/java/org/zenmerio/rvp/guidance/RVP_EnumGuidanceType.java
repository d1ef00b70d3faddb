/*
 * Guidance types a weapon can declare; JSON values are read through the weapon data's strict enum
 * adapter.
 */
package org.zenmerio.rvp.guidance;

import com.google.gson.annotations.JsonAdapter;

import org.zenmerio.rvp.weapon.data.RVP_WeaponDataJson;

@JsonAdapter(RVP_WeaponDataJson.StrictEnumFactory.class)
public enum RVP_EnumGuidanceType {
    NONE,
    IOG,
    MCLOS,
    SALH,
    SACLOS,
    LBR,
    LH,
    TV,
    HITL_TV,
    HITL_CLOS_TV,
    ATV,
    GPS,
    IR,
    AIR,
    ARH,
    SARH,
    ARM;
}
