/*
 * Reads and writes the small JSON object a default explosion event carries as preset data.
 * Encoding builds the sound-profile object. Decoding is lenient: null, blank, non-object or
 * malformed text becomes null, so callers never see a parse exception. shouldEmitScreenLight uses
 * the clearance when there is one, and the air_burst flag only when there is not.
 */
package org.zenmerio.rvp.weapon.visual;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jetbrains.annotations.Nullable;

/**
 * The preset data JSON a default explosion event carries: the blast centre's height above the
 * ground ("clearance"), the older "air_burst" flag that stood for it, and the vehicle-destruction
 * sound profile.
 */
public final class RVP_DefaultExplosionEventData {
    public static final String CLEARANCE = "clearance";
    public static final String AIR_BURST = "air_burst";
    public static final String SOUND_PROFILE = "sound_profile";
    public static final String VEHICLE_SOUND_PROFILE = "vehicle_destruction";

    private RVP_DefaultExplosionEventData() {
    }

    /** Canonical JSON of an event that plays the vehicle-destruction sound. */
    public static String encodeVehicleSoundProfile() {
        JsonObject json = new JsonObject();
        json.addProperty(SOUND_PROFILE, VEHICLE_SOUND_PROFILE);
        return json.toString();
    }

    /** The blast's height above the ground, or null when the data carries none (or is not JSON). */
    @Nullable
    public static Float decodeClearance(@Nullable String json) {
        JsonObject object = parse(json);
        // A clearance key that is missing, or that holds an object or array, is treated as absent.
        if (object == null || !object.has(CLEARANCE) || !object.get(CLEARANCE).isJsonPrimitive()) {
            return null;
        }
        try {
            float clearance = object.get(CLEARANCE).getAsFloat();
            // A NaN or infinite height counts as absent, so shouldEmitScreenLight falls through to
            // the air_burst flag.
            return Float.isFinite(clearance) ? clearance : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A flash lights the screen only for an air burst: the blast at least threshold blocks above
     * the ground (any height when threshold is 0 or less); an event without a height falls back to
     * its air_burst flag.
     */
    public static boolean shouldEmitScreenLight(boolean flash, @Nullable String json, float threshold) {
        if (!flash) {
            return false;
        }
        // The negated test also treats a NaN threshold as no threshold.
        if (!(threshold > 0.0F)) {
            return true;
        }
        Float clearance = decodeClearance(json);
        if (clearance != null) {
            // With threshold 4 and clearance 3.5 the screen gets no light even if air_burst is
            // true, because a height overrides the flag.
            return clearance >= threshold;
        }
        JsonObject object = parse(json);
        // A missing or non-primitive air_burst means the event is not an air burst.
        return object != null && object.has(AIR_BURST) && object.get(AIR_BURST).isJsonPrimitive()
                && object.get(AIR_BURST).getAsBoolean();
    }

    @Nullable
    private static JsonObject parse(@Nullable String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
