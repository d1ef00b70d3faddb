// Stand-in for Minecraft's MutableComponent (host): text that can have siblings appended.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final String fallback;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> styles = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this(text, key, args, null);
    }

    MutableComponent(String text, String key, Object[] args, String fallback) {
        this.text = text;
        this.key = key;
        this.args = args;
        this.fallback = fallback;
    }

    @Override
    public ComponentContents m_214077_() {
        return text != null ? new LiteralContents(text) : new TranslatableContents(key, fallback, args);
    }

    /** withStyle: the formatting is kept; the plain text is unchanged. */
    public MutableComponent m_130940_(ChatFormatting format) {
        styles.add(format);
        return this;
    }

    /** Host side: the formats applied with withStyle. */
    public List<ChatFormatting> styles() {
        return styles;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (text != null) {
            out.append(text);
        } else if (fallback != null) {
            // The fallback always shows here, where Minecraft shows it only when the key has no
            // translation.
            out.append(fallback);
        } else {
            // Shows the bare key and its argument list, where Minecraft shows the translated text,
            // or the key when no translation exists.
            out.append(key);
            if (args.length > 0) {
                out.append(Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toList());
            }
        }
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
