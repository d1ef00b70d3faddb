// Stand-in for Minecraft's GsonHelper (host): typed reads from JSON objects, with defaults and the host's errors.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

public class GsonHelper {
    /**
     * Gives only the element's kind, with plain null for both a missing and a JSON-null element;
     * Minecraft's messages tell those two apart and add a shortened copy of the value.
     */
    private static String type(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "null";
        }
        if (element.isJsonArray()) {
            return "an array";
        }
        if (element.isJsonObject()) {
            return "an object";
        }
        JsonPrimitive p = element.getAsJsonPrimitive();
        return p.isNumber() ? "a number" : p.isBoolean() ? "a boolean" : "a string";
    }

    private static JsonPrimitive primitive(JsonElement element, String name, String expected, boolean number) {
        if (element != null && element.isJsonPrimitive() && (!number || element.getAsJsonPrimitive().isNumber())) {
            return element.getAsJsonPrimitive();
        }
        throw new JsonSyntaxException("Expected " + name + " to be " + expected + ", was " + type(element));
    }

    /** convertToJsonObject */
    public static JsonObject m_13918_(JsonElement element, String name) {
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + type(element));
    }

    /** getAsString(object, key, default) */
    public static String m_13851_(JsonObject object, String key, String fallback) {
        return object.has(key) ? primitive(object.get(key), key, "a string", false).getAsString() : fallback;
    }

    /** getAsBoolean(object, key, default) */
    public static boolean m_13855_(JsonObject object, String key, boolean fallback) {
        return object.has(key) ? primitive(object.get(key), key, "a Boolean", false).getAsBoolean() : fallback;
    }

    /** getAsInt(object, key, default) */
    public static int m_13824_(JsonObject object, String key, int fallback) {
        return object.has(key) ? primitive(object.get(key), key, "a Int", true).getAsInt() : fallback;
    }

    /** getAsFloat(object, key, default) */
    public static float m_13820_(JsonObject object, String key, float fallback) {
        return object.has(key) ? primitive(object.get(key), key, "a Float", true).getAsFloat() : fallback;
    }

    /** getAsDouble(object, key, default) */
    public static double m_144742_(JsonObject object, String key, double fallback) {
        return object.has(key) ? primitive(object.get(key), key, "a Double", true).getAsDouble() : fallback;
    }

    /** getAsDouble(object, key): the key must be there. */
    public static double m_144784_(JsonObject object, String key) {
        if (!object.has(key)) {
            throw new JsonSyntaxException("Missing " + key + ", expected to find a Double");
        }
        return primitive(object.get(key), key, "a Double", true).getAsDouble();
    }
}
