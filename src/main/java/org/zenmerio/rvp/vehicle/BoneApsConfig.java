/*
 * Reads an APS module's launcher part name from a JSON object, or gives null.
 */
package org.zenmerio.rvp.vehicle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/** Immutable APS module of a bone: the weapon part that launches its interceptors. */
public record BoneApsConfig(String launcherPart) {
    /** Null when the element is not an object or launcher_part is blank. */
    public static @Nullable BoneApsConfig parse(@Nullable JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject object = element.getAsJsonObject();
        try {
            // A missing key defaults to an empty string and the value is trimmed, so a blank name
            // gives null. A non-string value throws JsonParseException and also ends in null.
            String launcherPart = GsonHelper.m_13851_(object, "launcher_part", "").trim();
            return launcherPart.isEmpty() ? null : new BoneApsConfig(launcherPart);
        } catch (JsonParseException exception) {
            return null;
        }
    }
}
