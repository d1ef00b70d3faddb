/*
 * Lists the payload kinds a submunition entry may name; Gson reads them through
 * RVP_WeaponDataJson.StrictEnumFactory.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.JsonAdapter;

/**
 * A payload is another RVP weapon (its projectile is spawned) or a plain entity type.
 */
@JsonAdapter(RVP_WeaponDataJson.StrictEnumFactory.class)
public enum RVP_EnumSubmunitionPayloadKind {
    RVP_WEAPON,
    ENTITY
}
