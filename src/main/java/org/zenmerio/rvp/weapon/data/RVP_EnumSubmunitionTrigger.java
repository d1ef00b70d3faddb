/*
 * Lists the moments a submunition release may name as its trigger, read by Gson through
 * RVP_WeaponDataJson.StrictEnumFactory; ON_IMPACT covers both of the hit kinds that ON_ENTITY_HIT
 * and ON_BLOCK_HIT split.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.JsonAdapter;

/**
 * When a submunition release fires: during flight, on any impact, on an entity or block hit, on
 * wall penetration, when the fuse fires, or when an active protection system intercepts.
 */
@JsonAdapter(RVP_WeaponDataJson.StrictEnumFactory.class)
public enum RVP_EnumSubmunitionTrigger {
    IN_FLIGHT,
    ON_IMPACT,
    ON_ENTITY_HIT,
    ON_BLOCK_HIT,
    ON_PENETRATE,
    ON_FUSE,
    ON_APS_INTERCEPT
}
