/*
 * Holds the rear depression block's half angle and blend width in degrees, mapped from JSON by
 * Gson through SerializedName keys. The field initializers give 28 and 8 when keys are absent, and
 * the getters clamp the half angle to 0..180 and the blend to at least 0.
 */
package org.zenmerio.rvp.config;

import com.google.gson.annotations.SerializedName;

public class RVP_RearDepressionBlockConfig {
    @SerializedName("half_angle_deg")
    private float halfAngleDeg = 28.0F;
    @SerializedName("blend_deg")
    private float blendDeg = 8.0F;

    public float halfAngleDeg() { return Math.max(0.0F, Math.min(180.0F, halfAngleDeg)); }
    public float blendDeg() { return Math.max(0.0F, blendDeg); }
}
