/*
 * Maps thermal-imager mode names used in JSON to the integer mode passed to the shader, and parses
 * a list of such modes. ListAdapter accepts either an array or a single value and skips any entry
 * that is not a string. It deserializes each name through the Gson context, dropping nulls and
 * repeats while keeping first-seen order. If nothing valid remains it returns the shared
 * DEFAULT_TYPES, otherwise an immutable copy.
 */
package org.zenmerio.rvp.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** 热成像模式。数字 ↔ shader.mode 的对应由此处定义。 */
public enum RVP_ThermalImagerType {
    @SerializedName("white_hot") WHITE_HOT(0),
    @SerializedName("low_res_white_hot") LOW_RES_WHITE_HOT(1),
    @SerializedName("green_low_light") GREEN_LOW_LIGHT(2),
    @SerializedName("blue_low_light") BLUE_LOW_LIGHT(3),
    @SerializedName("black_hot") BLACK_HOT(4),
    @SerializedName("yellow_purple") YELLOW_PURPLE(5),
    @SerializedName("low_res_red_hot") LOW_RES_RED_HOT(6),
    @SerializedName("very_low_res_white_hot") VERY_LOW_RES_WHITE_HOT(7),
    @SerializedName("low_res_green_low_light") LOW_RES_GREEN_LOW_LIGHT(8);

    /**
     * Immutable single-entry list, returned as-is whenever parsing yields nothing.
     */
    public static final List<RVP_ThermalImagerType> DEFAULT_TYPES = List.of(WHITE_HOT);

    /**
     * Runs 0..8 in declaration order; changing a number changes which shader mode a saved name
     * selects.
     */
    public final int shaderMode;

    RVP_ThermalImagerType(int shaderMode) {
        this.shaderMode = shaderMode;
    }

    public static final class ListAdapter implements JsonDeserializer<List<RVP_ThermalImagerType>> {
        @Override
        public List<RVP_ThermalImagerType> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // A bare value is wrapped so both forms share one loop: "black_hot" parses like
            // ["black_hot"].
            Iterable<JsonElement> values = json.isJsonArray() ? json.getAsJsonArray() : List.of(json);
            List<RVP_ThermalImagerType> result = new ArrayList<>();
            for (JsonElement value : values) {
                // Numbers, objects, arrays and booleans are ignored rather than failing the whole
                // list.
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                    continue;
                }
                RVP_ThermalImagerType type = context.deserialize(value, RVP_ThermalImagerType.class);
                // A name with no matching constant comes back null and is skipped; ["black_hot",
                // 3, "black_hot", "bogus"] yields [BLACK_HOT].
                if (type != null && !result.contains(type)) {
                    result.add(type);
                }
            }
            // An empty array, or one of only invalid entries such as [1, 2], falls back to
            // [WHITE_HOT].
            return result.isEmpty() ? DEFAULT_TYPES : List.copyOf(result);
        }
    }
}
