// Stand-in for Minecraft's EditBox (host): a text field holding its value, cursor and selection; typing edits it.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;
    private int frame;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** tick */
    public void m_94120_() {
        frame++;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setValue: cut to the max length, cursor to the end, responder told */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        m_94201_();
        m_94208_(cursorPos);
        onValueChange(value);
    }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    /** setTextColor */
    public void m_94202_(int color) {
        textColor = color;
    }

    /** setBordered */
    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    /** setHint */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** setCursorPosition */
    public void m_94196_(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    /** moveCursorToEnd (also drops the selection) */
    public void m_94201_() {
        m_94196_(value.length());
        highlightPos = cursorPos;
    }

    /** setHighlightPos */
    public void m_94208_(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_() && isEditable;
    }

    /** insertText: replaces the selection, keeping within the max length */
    private void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String typed = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        value = value.substring(0, start) + typed + value.substring(end);
        m_94196_(start + typed.length());
        highlightPos = cursorPos;
        onValueChange(value);
    }

    /** deletes the selection, or |count| characters before (negative) or after (positive) the cursor */
    private void deleteChars(int count) {
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int to = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(cursorPos, to);
        int end = Math.max(cursorPos, to);
        if (start != end) {
            value = value.substring(0, start) + value.substring(end);
            m_94196_(start);
            highlightPos = cursorPos;
            onValueChange(value);
        }
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (codePoint >= ' ' && codePoint != 127 && codePoint != '\u00a7') {
            insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    /**
     * Handles only backspace, delete, left, right, home, end and select-all, while Minecraft's box
     * also copies, cuts and pastes, and moves or deletes by word with control held. Both key
     * checks in this stub always return false, so select-all never fires and the arrows never
     * extend the selection.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        boolean shift = Screen.m_96638_();
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 263, 262 -> {
                m_94196_(cursorPos + (keyCode == 263 ? -1 : 1));
                if (!shift) {
                    highlightPos = cursorPos;
                }
            }
            case 268, 269 -> {
                m_94196_(keyCode == 268 ? 0 : value.length());
                if (!shift) {
                    highlightPos = cursorPos;
                }
            }
            default -> {
                if (Screen.m_96637_() && keyCode == 65) {
                    m_94201_();
                    highlightPos = 0;
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    /** onClick: puts the cursor at the clicked character */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // Measures from the value's first character; Minecraft's box measures from the first
        // character shown once long text has scrolled sideways.
        int offset = (int) Math.floor(mouseX) - m_252754_() - (bordered ? 4 : 0);
        m_94196_(font.m_92834_(value, offset).length());
        highlightPos = cursorPos;
    }

    /**
     * Draws nothing, unlike Minecraft's box, which draws the border, text, cursor and hint.
     */
    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
