/*
 * Lists the parent actions a submunition release may name, read by Gson through
 * RVP_WeaponDataJson.StrictEnumFactory; the two discard values differ only in which batch ends the
 * parent.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.JsonAdapter;

/**
 * What happens to the parent projectile when a release spawns: it flies on, or is discarded at the
 * first batch, or after the last batch of the wave.
 */
@JsonAdapter(RVP_WeaponDataJson.StrictEnumFactory.class)
public enum RVP_EnumSubmunitionParentAction {
    CONTINUE,
    DISCARD_ON_FIRST_SPAWN,
    DISCARD_ON_LAST_SPAWN
}
