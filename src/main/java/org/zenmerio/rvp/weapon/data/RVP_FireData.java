/*
 * Holds fire_data as Gson reads it and clamps on read. A null mode gives AUTO, and canister counts
 * below 1 give 1, so one shot always fires at least one canister of one round. The charge tick is
 * returned unclamped.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

/**
 * fire_data: the trigger mode, the charge a shot needs (ticks; 0 = none) and the canisters a
 * shot fires (canister_count canisters of canister_burst_count rounds each).
 */
public class RVP_FireData {
    @SerializedName("fire_mode") private RVP_EnumFireMode fireMode = RVP_EnumFireMode.AUTO;
    @SerializedName("charge_tick") private int chargeTick;
    @SerializedName("canister_count") private int canisterCount = 1;
    @SerializedName("canister_burst_count") private int canisterBurstCount = 1;

    public RVP_EnumFireMode getFireMode() {
        return fireMode == null ? RVP_EnumFireMode.AUTO : fireMode;
    }

    public int getChargeTick() { return chargeTick; }
    public int getCanisterCount() { return Math.max(1, canisterCount); }
    public int getCanisterBurstCount() { return Math.max(1, canisterBurstCount); }
}
