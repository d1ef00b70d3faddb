// Stand-in for Minecraft's Language (host): reads a language JSON file of key to text.
package net.minecraft.locale;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.util.GsonHelper;

/**
 * Only the JSON loader is here, unlike Minecraft's Language, which also holds the current instance
 * and its key lookups.
 */
public abstract class Language {
    private static final Gson GSON = new Gson();
    private static final Pattern UNSUPPORTED_FORMAT = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");

    /** loadFromJson: each string entry, with %d and %f style formats turned into %s. */
    public static void m_128108_(InputStream input, BiConsumer<String, String> output) {
        JsonObject json = GSON.fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), JsonObject.class);
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String text = GsonHelper.m_13851_(json, entry.getKey(), "");
            output.accept(entry.getKey(), UNSUPPORTED_FORMAT.matcher(text).replaceAll("%$1s"));
        }
    }
}
