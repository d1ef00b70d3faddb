/*
 * Parses the maintenance altitude limit, falling back to -1 (no limit) for a missing element, a
 * non-number or a non-finite value, so parse never returns null.
 */
package org.zenmerio.rvp.vehicle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.util.GsonHelper;

/**
 * Immutable MAINTENANCE module of a bone. A negative require_max_altitude (the default -1) lets
 * maintenance run at any height; otherwise the vehicle must be at most that high above the level's
 * bottom.
 */
public record BoneMaintenanceConfig(float requireMaxAltitude) {
    public static BoneMaintenanceConfig parse(JsonElement element) {
        if (element == null || !element.isJsonObject()) return new BoneMaintenanceConfig(-1F);
        JsonObject object = element.getAsJsonObject();
        try {
            // For example, 20 allows maintenance up to 20 blocks above the level bottom, while -5
            // behaves like the default.
            float altitude = GsonHelper.m_13820_(object, "require_max_altitude", -1F);
            return new BoneMaintenanceConfig(Float.isFinite(altitude) ? altitude : -1F);
        } catch (JsonParseException exception) {
            return new BoneMaintenanceConfig(-1F);
        }
    }
}
