/*
 * Holds a barrel's two damage thresholds, built by defaults() or by parse(), which clamps bad
 * input so threshold is at least 1 and thresholdLight lies between 0 and threshold;
 * hasDamagedStage() then reports whether a light stage sits strictly between them.
 */
package org.zenmerio.rvp.vehicle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/** Optional barrel damage configuration. Missing or invalid thresholds fall back to 300. */
public record BoneBarrelConfig(float threshold, float thresholdLight) {
    public static BoneBarrelConfig defaults() {
        return new BoneBarrelConfig(300F, 0F);
    }

    /**
     * Anything that is not a JSON object yields defaults(), which is 300 with no light stage.
     */
    public static BoneBarrelConfig parse(@Nullable JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return defaults();
        }
        JsonObject object = element.getAsJsonObject();
        float threshold = GsonHelper.m_13820_(object, "threshold", 300);
        // Non-finite values or values below 1 are replaced by 300, so threshold is never zero.
        if (!Float.isFinite(threshold) || threshold < 1) {
            threshold = 300;
        }
        float thresholdLight = GsonHelper.m_13820_(object, "threshold_light", 0);
        if (!Float.isFinite(thresholdLight) || thresholdLight < 0) {
            thresholdLight = 0;
        }
        // Example: threshold 250 and light 400 become 250 and 250, and hasDamagedStage() is then
        // false.
        if (thresholdLight > threshold) {
            thresholdLight = threshold;
        }
        return new BoneBarrelConfig(threshold, thresholdLight);
    }

    public boolean hasDamagedStage() {
        return thresholdLight > 0 && thresholdLight < threshold;
    }
}
