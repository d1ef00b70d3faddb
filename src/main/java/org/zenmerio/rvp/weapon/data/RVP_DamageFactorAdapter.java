/*
 * Gson adapter that lets a damage factor be written as a JSON object or as a bare number. Any
 * other JSON shape, and JSON null, reads as null. Both directions hand the real work to the Gson
 * context.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class RVP_DamageFactorAdapter implements JsonSerializer<RVP_DamageFactor>, JsonDeserializer<RVP_DamageFactor> {
    @Override
    public RVP_DamageFactor deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || json.isJsonNull()) {
            return null;
        } else if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            // A bare number is shorthand for the default vehicle factor
            float vehicleDefault = json.getAsFloat();
            // A number that is zero, negative, NaN or infinite gives null instead of a factor.
            if (!Float.isFinite(vehicleDefault) || vehicleDefault <= 0f) {
                return null;
            }
            // For example, 1.5 becomes {"vehicle_default":1.5}; player, living and vehicles keep
            // their initial values.
            JsonObject wrapper = new JsonObject();
            wrapper.addProperty("vehicle_default", vehicleDefault);
            return context.deserialize(wrapper, RVP_DamageFactor.class);
        } else if (!json.isJsonObject()) {
            return null;
        } else {
            return context.deserialize(json, RVP_DamageFactor.class);
        }
    }

    @Override
    public JsonElement serialize(RVP_DamageFactor src, Type typeOfSrc, JsonSerializationContext context) {
        // A null source is written as JSON null.
        if (src == null) {
            return JsonNull.INSTANCE;
        } else {
            return context.serialize(src, RVP_DamageFactor.class);
        }
    }
}
