/*
 * Holds the seeker timing settings read by Gson for one guidance subtype, on top of the base
 * guidance data. The static resolvers take any guidance data, including null, and return a tick
 * count. They use the configured field only when the object is this subtype and the field is set,
 * and otherwise return a fixed default.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

public class RVP_GuidanceDataIR extends RVP_GuidanceData{
    @SerializedName("seeker_lock_dwell_tick") private Integer seekerLockDwellTick;
    @SerializedName("seeker_dwell_grace_tick") private Integer seekerDwellGraceTick;
    @SerializedName("seeker_lock_hold_grace_tick") private Integer seekerHoldGraceTick;
    @SerializedName("launch_seeker_direction_part") private String launchSeekerDirectionPart;

    @Nullable
    public String getLaunchSeekerDirectionPart() {
        // A missing, empty or whitespace-only value returns null, so callers see one "unset" case;
        // " nose " comes back as "nose".
        if (launchSeekerDirectionPart == null || launchSeekerDirectionPart.isBlank()) {
            return null;
        }
        return launchSeekerDirectionPart.trim();
    }

    public static int resolveLockDwellTick(@Nullable RVP_GuidanceData guidanceData) {
        if (guidanceData instanceof RVP_GuidanceDataIR irGuidanceData && irGuidanceData.seekerLockDwellTick != null) {
            // A negative configured value is clamped to 0, so -5 resolves to 0.
            return Math.max(0, irGuidanceData.seekerLockDwellTick);
        }
        // The default applies for null input, another guidance subtype, or an absent JSON key.
        return 20;
    }

    public static int resolveDwellGraceTick(@Nullable RVP_GuidanceData guidanceData) {
        if (guidanceData instanceof RVP_GuidanceDataIR irGuidanceData && irGuidanceData.seekerDwellGraceTick != null) {
            return Math.max(0, irGuidanceData.seekerDwellGraceTick);
        }
        return 3;
    }

    public static int resolveHoldGraceTick(@Nullable RVP_GuidanceData guidanceData) {
        if (guidanceData instanceof RVP_GuidanceDataIR irGuidanceData && irGuidanceData.seekerHoldGraceTick != null) {
            return Math.max(0, irGuidanceData.seekerHoldGraceTick);
        }
        return 6;
    }
}
