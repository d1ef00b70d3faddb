/*
 * Holds the single flag in misc_data; a missing key reads as false, so the artillery map is off
 * unless the JSON turns it on.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

/**
 * misc_data: whether the weapon offers the artillery map for aiming.
 */
public class RVP_MiscData {
    @SerializedName("artillery_map") private boolean artilleryMap;

    public boolean isArtilleryMap() { return artilleryMap; }
}
