// Stand-in for Minecraft's Font (host): a fixed-width font, 6 px a character and 9 px a line, so layout maths holds.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9;
    /** The text behind each line this font produced, so its width can be measured again. */
    private final Map<FormattedCharSequence, String> lineTexts = Collections.synchronizedMap(new WeakHashMap<>());

    /** width(String) */
    public int m_92895_(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** width(FormattedText) */
    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    /** width(FormattedCharSequence): known for lines made by split, else 0 */
    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(lineTexts.get(text));
    }

    /** plainSubstrByWidth: the longest start of text that fits the width */
    public String m_92834_(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth) / CHAR_WIDTH;
        int count = text.codePointCount(0, text.length());
        return count <= fit ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /** split: wraps at spaces (or mid-word when a word is too long) and at line breaks */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int fit = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.codePointCount(0, rest.length()) > fit) {
                int cut = rest.offsetByCodePoints(0, fit);
                int space = rest.lastIndexOf(' ', cut);
                int end = space > 0 ? space : cut;
                lines.add(line(rest.substring(0, end)));
                rest = space > 0 ? rest.substring(space + 1) : rest.substring(cut);
            }
            lines.add(line(rest));
        }
        return lines;
    }

    private FormattedCharSequence line(String text) {
        FormattedCharSequence sequence = FormattedCharSequence.forward(text);
        lineTexts.put(sequence, text);
        return sequence;
    }
}
