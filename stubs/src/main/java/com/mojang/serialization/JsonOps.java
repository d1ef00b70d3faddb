// Stand-in for DataFixerUpper's JsonOps (host): codecs over Gson's JSON tree.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    /**
     * Only JSON numbers are read; DataFixerUpper's JsonOps also reads a JSON boolean as 1 or 0.
     */
    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isNumber()) {
            return DataResult.success(p.getAsNumber());
        }
        return DataResult.error("Not a number: " + input);
    }

    @Override
    public JsonElement emptyMap() {
        return new JsonObject();
    }

    @Override
    public DataResult<JsonElement> mergeToMap(JsonElement map, String key, JsonElement value) {
        if (!(map instanceof JsonObject) && map != JsonNull.INSTANCE) {
            return DataResult.error("mergeToMap called with not a map: " + map);
        }
        JsonObject out = new JsonObject();
        if (map instanceof JsonObject object) {
            object.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
        }
        out.add(key, value);
        return DataResult.success(out);
    }

    @Override
    public DataResult<JsonElement> get(JsonElement map, String key) {
        if (map instanceof JsonObject object && object.has(key)) {
            return DataResult.success(object.get(key));
        }
        return DataResult.error("No key " + key + " in " + map);
    }
}
