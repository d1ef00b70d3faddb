// Stand-in for Minecraft's Component (host): chat text, literal or translatable.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** translatableWithFallback: shows the fallback, as there is no language to look the key up in. */
    static MutableComponent m_264568_(String key, String fallback) {
        return new MutableComponent(null, key, new Object[0], fallback);
    }

    /** getContents */
    ComponentContents m_214077_();

    /** getVisualOrderText: the plain text, character by character. */
    default FormattedCharSequence m_7532_() {
        return FormattedCharSequence.forward(getString());
    }

    /** The plain text; a translatable component shows its key and arguments. */
    String getString();
}
