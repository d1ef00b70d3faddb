// Stand-in for Minecraft's I18n (host): translation lookup; with no language file loaded a key stands for itself.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public class I18n {
    private static final Map<String, String> translations = new HashMap<>();

    /** get: the translation formatted with the arguments, or the key itself */
    public static String m_118938_(String key, Object... args) {
        String pattern = translations.getOrDefault(key, key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    /** exists */
    public static boolean m_118936_(String key) {
        return translations.containsKey(key);
    }
}
