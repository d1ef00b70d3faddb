/*
 * Holds a turret traverse part id and a light and a heavy threshold, and stage() maps a progress
 * value to stage 0, 1 or 2.
 */
package org.zenmerio.rvp.vehicle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/** Immutable TURRET traverse configuration with light and heavy stage thresholds. */
public record BoneTurretTraverseConfig(String partId, float thresholdLight, float thresholdHeavy) {
    /**
     * Returns null for a non-object, a blank part_id, non-finite numbers, light at or below 0,
     * negative heavy, or positive heavy not above light. A heavy value of 0 turns off stage 2.
     * Wrongly typed fields that throw JsonParseException also give null.
     */
    public static @Nullable BoneTurretTraverseConfig parse(@Nullable JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject object = element.getAsJsonObject();
        try {
            String partId = GsonHelper.m_13851_(object, "part_id", "").trim();
            float light = GsonHelper.m_13820_(object, "threshold_light", 200F);
            float heavy = GsonHelper.m_13820_(object, "threshold_heavy", 600F);
            if (partId.isEmpty() || !Float.isFinite(light) || !Float.isFinite(heavy) || light <= 0F || heavy < 0F || heavy > 0F && heavy <= light) return null;
            return new BoneTurretTraverseConfig(partId, light, heavy);
        } catch (JsonParseException exception) {
            return null;
        }
    }

    /**
     * Example with light 200 and heavy 600: progress 150 gives 0, 200 gives 1, and 600 gives 2.
     */
    public int stage(float progress) {
        if (thresholdHeavy > 0F && progress >= thresholdHeavy) return 2;
        return progress >= thresholdLight ? 1 : 0;
    }
}
