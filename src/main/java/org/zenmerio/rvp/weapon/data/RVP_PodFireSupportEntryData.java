/*
 * Gson-mapped settings for one pod fire-support entry, with field initializers as the defaults for
 * absent keys. Getters never hand back raw values: they trim strings, clamp numbers to floors and
 * replace null boxed fields. isValid needs a non-empty id, a parsable weapon and a delivery object
 * whose "type" is a primitive.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import net.minecraft.resources.ResourceLocation;

public class RVP_PodFireSupportEntryData {
    @SerializedName("id")
    private String id;
    @SerializedName("display_CN")
    private String displayCn;
    @SerializedName("call_duration_ticks")
    private int callDurationTicks = 200;
    @SerializedName("max_target_distance_m")
    private double maxTargetDistanceM = 2048.0D;
    @SerializedName("max_rounds")
    private int maxRounds = 8;

    @SerializedName("weapon")
    private String weapon;
    @SerializedName("rounds_per_call")
    private int roundsPerCall = 1;
    @SerializedName("interval_ticks")
    private Integer intervalTicks = 40;
    @SerializedName("scatter_radius_m")
    private double scatterRadiusM = 8.0D;
    @SerializedName("inbound_heading_degrees")
    private Double inboundHeadingDegrees = 0.0D;

    @SerializedName("delivery")
    private JsonObject delivery;

    public String getId() {
        return id == null ? "" : id.trim();
    }

    public String getDisplayCn() {
        // A blank or missing display name falls back to the trimmed id, so id " pod_a " with no
        // display_CN shows "pod_a".
        return displayCn == null || displayCn.isBlank() ? this.getId() : displayCn.trim();
    }

    public int getCallDurationTicks() {
        // The call duration is floored at 20 ticks: a configured 5 reads as 20, and the default
        // 200 passes through.
        return Math.max(this.callDurationTicks, 20);
    }

    public double getMaxTargetDistanceM() {
        return Math.max(this.maxTargetDistanceM, 0.0D);
    }

    public int getMaxRounds() {
        return Math.max(this.maxRounds, 1);
    }

    public ResourceLocation getWeaponId() {
        if (weapon == null || weapon.isBlank()) {
            return null;
        }

        try {
            // Ids the constructor rejects, for example ones with uppercase letters, are caught and
            // become null, which is the same result as a blank weapon and makes isValid fail.
            return new ResourceLocation(weapon.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    public int getRoundsPerCall() {
        return Math.max(this.roundsPerCall, 1);
    }

    public int getIntervalTicks() {
        // A null value falls back to 40 ticks, while zero or a negative value becomes 1.
        return intervalTicks == null ? 40 : Math.max(intervalTicks, 1);
    }

    public double getScatterRadiusM() {
        return Math.max(this.scatterRadiusM, 0.0D);
    }

    public double getInboundHeadingDegrees() {
        return inboundHeadingDegrees == null ? 0.0D : inboundHeadingDegrees;
    }

    public JsonObject getDelivery() {
        return delivery;
    }

    public boolean isValid() {
        return !this.getId().isEmpty()
                && this.getWeaponId() != null
                && delivery != null
                && delivery.has("type")
                && delivery.get("type").isJsonPrimitive();
    }
}
