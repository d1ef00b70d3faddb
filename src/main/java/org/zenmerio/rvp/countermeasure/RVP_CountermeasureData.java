/*
 * Wraps a single flag parsed from a vehicle's countermeasure section; parse decides which JSON
 * shapes are accepted.
 */
package org.zenmerio.rvp.countermeasure;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/**
 * A vehicle's RVP countermeasure section ("rvp_countermeasure" in its vehicle JSON): whether it
 * dispenses RVP flares and chaff.
 */
public final class RVP_CountermeasureData {
    private final boolean enabled;

    public RVP_CountermeasureData(boolean enabled) {
        this.enabled = enabled;
    }

    /** An object {"enabled": bool} (enabled when left out) or a bare bool; null for anything else. */
    @Nullable
    public static RVP_CountermeasureData parse(@Nullable JsonElement element) {
        // An explicit JSON null is treated as malformed, the same as a missing element.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            return new RVP_CountermeasureData(element.getAsBoolean());
        }
        // Non-boolean primitives also end here, so the string "true" or the number 1 give null.
        if (!element.isJsonObject()) {
            return null;
        }
        JsonObject object = element.getAsJsonObject();
        // An object without enabled counts as enabled, so {} switches countermeasures on.
        return new RVP_CountermeasureData(GsonHelper.m_13855_(object, "enabled", true));
    }

    public boolean isEnabled() {
        return enabled;
    }
}
