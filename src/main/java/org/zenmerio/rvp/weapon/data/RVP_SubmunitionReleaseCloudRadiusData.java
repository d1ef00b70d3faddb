/*
 * Horizontal and vertical cloud radii for a submunition release, both defaulting to 4 and passed
 * through one shared normalizer.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

public class RVP_SubmunitionReleaseCloudRadiusData {
    @SerializedName("horizontal")
    private float horizontal = 4.0f;

    @SerializedName("vertical")
    private float vertical = 4.0f;

    public float getHorizontal() {
        return normalizeRadius(horizontal);
    }

    public float getVertical() {
        return normalizeRadius(vertical);
    }

    private static float normalizeRadius(float radius) {
        // Non-finite values reset to the default 4, while negatives clamp to 0.
        if (!Float.isFinite(radius)) {
            return 4.0f;
        }
        return Math.max(radius, 0.0f);
    }
}
