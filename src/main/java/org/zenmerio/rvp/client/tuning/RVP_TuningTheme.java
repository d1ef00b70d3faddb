/*
 * Holds the palette and the static drawing routines that give the tuning window's panels, buttons,
 * text inputs, sliders and scrollbars a shared look. Each routine stacks fills and one-pixel lines
 * from the outer edge inward, so later calls paint over earlier ones. The three widget subclasses
 * pass their own position, size and hover or focus state into these routines from their render
 * override, then draw the label or text on top. The number box wraps its responder so that text
 * set through syncValue, and text equal to the last value it saw, never reaches that responder.
 */
package org.zenmerio.rvp.client.tuning;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Shared colours and drawing helpers for the compact tuning controls. */
public final class RVP_TuningTheme {
    /**
     * Public colours can be read by other widgets, while EDGE and HIGHLIGHT are only used by the
     * routines in this class.
     */
    public static final int PANEL = 0xFF5E5965;
    public static final int BUTTON = 0xFF302C37;
    public static final int HOVER = 0xFF423C4B;
    public static final int TEXT = 0xFFD6D1D9;
    public static final int SELECTED = 0xFFE5DE8D;
    public static final int HEADING = 0xFFD6B087;
    private static final int EDGE = 0xFF15121B;
    private static final int HIGHLIGHT = 0xFF8A8293;

    private RVP_TuningTheme() {
    }

    /**
     * Paints a box without its four corner pixels. One rectangle spans the full height but is one
     * pixel narrower on each side, and the other spans the full width but is one pixel shorter at
     * top and bottom. For a 10 by 6 box at (0,0), neither covers (0,0), (9,0), (0,5) or (9,5).
     */
    public static void roundedFill(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        // Below 3 pixels on either axis the insets would leave too little, so the whole box is
        // filled with square corners.
        if (width < 3 || height < 3) {
            graphics.m_280509_(x, y, x + width, y + height, color);
            return;
        }
        graphics.m_280509_(x + 1, y, x + width - 1, y + height, color);
        graphics.m_280509_(x, y + 1, x + width, y + height - 1, color);
    }

    /**
     * Draws four nested layers, each inset one pixel further than the last, so the PANEL fill ends
     * up inside a 3-pixel border.
     */
    public static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, EDGE);
        graphics.m_280637_(x + 1, y + 1, width - 2, height - 2, 0xFFB1AAB8);
        graphics.m_280637_(x + 2, y + 2, width - 4, height - 4, 0xFF28242F);
        graphics.m_280509_(x + 3, y + 3, x + width - 3, y + height - 3, PANEL);
    }

    /**
     * The edge and face go down first, as rounded fills, and the one-pixel lines are then drawn
     * over them: HIGHLIGHT on the top row, a dark colour on the bottom row, and a lighter and a
     * darker colour on the left and right columns. hovered only swaps the face between HOVER and
     * BUTTON.
     */
    public static void button(GuiGraphics graphics, int x, int y, int width, int height, boolean hovered) {
        roundedFill(graphics, x, y, width, height, EDGE);
        roundedFill(graphics, x + 1, y + 1, width - 2, height - 2, hovered ? HOVER : BUTTON);
        graphics.m_280656_(x + 2, x + width - 3, y + 1, HIGHLIGHT);
        graphics.m_280656_(x + 2, x + width - 3, y + height - 2, 0xFF1E1A25);
        graphics.m_280315_(x + 1, y + 1, y + height - 2, 0xFF6B6376);
        graphics.m_280315_(x + width - 2, y + 1, y + height - 2, 0xFF18151F);
    }

    /**
     * Same layering as button but with a fixed face colour. Only the bottom-row line depends on
     * focused, and no top line is drawn.
     */
    public static void input(GuiGraphics graphics, int x, int y, int width, int height, boolean focused) {
        roundedFill(graphics, x, y, width, height, EDGE);
        roundedFill(graphics, x + 1, y + 1, width - 2, height - 2, 0xFF4A4551);
        graphics.m_280656_(x + 2, x + width - 3, y + height - 2,
                focused ? 0xFFBBB1C6 : HIGHLIGHT);
        graphics.m_280315_(x + width - 2, y + 1, y + height - 2, 0xFF746B81);
    }

    /**
     * position is clamped to 0..1 and scaled over the inner track width of width - 8, so a
     * 108-pixel slider at 0.25 fills 25 pixels, from x + 4 to x + 29. The fill and its top line
     * are skipped when no pixel results. A NaN position survives both Math.min and Math.max,
     * rounds to 0 and so draws no fill.
     */
    public static void slider(GuiGraphics graphics, int x, int y, int width, int height,
            double position, boolean focused) {
        roundedFill(graphics, x, y, width, height, EDGE);
        roundedFill(graphics, x + 1, y + 1, width - 2, height - 2, 0xFF89818F);
        roundedFill(graphics, x + 2, y + 2, width - 4, height - 4, 0xFF24202C);
        graphics.m_280509_(x + 4, y + 4, x + width - 4, y + height - 3, 0xFF55505D);
        int fillRight = x + 4 + (int) Math.round(Math.max(0, Math.min(1, position)) * (width - 8));
        if (fillRight > x + 4) {
            graphics.m_280509_(x + 4, y + 4, fillRight, y + height - 3,
                    focused ? 0xFFE3DEE8 : 0xFFBEB8C5);
            graphics.m_280656_(x + 4, fillRight - 1, y + 4, 0xFFE4E0E8);
        }
    }

    /**
     * Draws a 5-pixel-wide track from top to bottom and a 3-pixel-wide thumb. thumbTop and
     * thumbHeight are screen pixels computed by the caller, which keeps the thumb inside the
     * track. The thumb's extra left line is drawn only when it is taller than 2 pixels.
     */
    public static void scrollbar(GuiGraphics graphics, int x, int top, int bottom,
            int thumbTop, int thumbHeight) {
        roundedFill(graphics, x, top, 5, bottom - top, EDGE);
        graphics.m_280509_(x + 1, top + 1, x + 4, bottom - 1, 0xFF37313F);
        roundedFill(graphics, x + 1, thumbTop, 3, thumbHeight, 0xFF8C8397);
        if (thumbHeight > 2) {
            graphics.m_280315_(x + 1, thumbTop, thumbTop + thumbHeight - 1, 0xFFB3A9BF);
        }
    }

    /** Compact secondary button drawn with the shared button face. */
    public static final class CompactButton extends Button {
        /**
         * Used to trim and centre the label on each render.
         */
        private final Font font;

        /**
         * Created at 0,0 with a 60 by 13 size so the owner can lay it out later. A press runs
         * action and ignores the button passed to the callback.
         */
        public CompactButton(Font font, String title, Runnable action) {
            super(0, 0, 60, 13, Component.m_237113_(title),
                    ignored -> action.run(), Button.f_252438_);
            this.font = font;
        }

        /**
         * The label is trimmed to the width minus 6 pixels and centred horizontally. Vertical
         * placement assumes 8-pixel text, so in a 13-pixel button it sits 2 pixels below the top.
         * When f_93623_ is false, a fixed colour replaces getFGColor().
         */
        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            RVP_TuningTheme.button(graphics, m_252754_(), m_252907_(), m_5711_(), m_93694_(), m_198029_());
            String label = font.m_92834_(m_6035_().getString(), Math.max(0, m_5711_() - 6));
            int color = this.f_93623_ ? getFGColor() : 0xFF8E8697;
            graphics.m_280056_(font, label, m_252754_() + (m_5711_() - font.m_92895_(label)) / 2,
                    m_252907_() + (m_93694_() - 8) / 2, color, false);
        }
    }

    /** Borderless text box drawn on the shared input background. */
    public static class CompactEditBox extends EditBox {
        /**
         * Sized 60 by 11 at 0,0 for the owner to reposition later. The narration string becomes
         * the widget's message component.
         */
        public CompactEditBox(Font font, String narration) {
            super(font, 0, 0, 60, 11, Component.m_237113_(narration));
            m_94182_(false);
            m_94202_(TEXT);
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The background reaches 3 pixels left and right of the field, 2 above and 1 below, so
            // the text sits inside the input face. It must be drawn before super so the text lands
            // on top.
            input(graphics, m_252754_() - 3, m_252907_() - 2, m_5711_() + 6, m_93694_() + 3, m_93696_());
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Number input that ignores unchanged text and programmatic syncs, and scrolls back to the
     * start of the value when not focused.
     */
    public static final class CompactNumberEditBox extends CompactEditBox {
        /**
         * True only while syncValue runs. The wrapped responder checks it to swallow the change
         * events raised by the programmatic set.
         */
        private boolean syncing;
        /**
         * The last text passed on or synced. The wrapper drops any event whose text equals it, so
         * repeated notifications of one value reach the responder once.
         */
        private String lastText = "";

        public CompactNumberEditBox(Font font, String narration) {
            super(font, narration);
        }

        /**
         * lastText is seeded from the current text when the responder is installed. After that,
         * each event with new text updates lastText and calls the responder unless a sync is in
         * progress. A null responder is accepted and only tracks the text.
         */
        @Override
        public void m_94151_(Consumer<String> responder) {
            lastText = m_94155_();
            super.m_94151_(text -> {
                if (text.equals(lastText)) {
                    return;
                }
                lastText = text;
                if (!syncing && responder != null) {
                    responder.accept(text);
                }
            });
        }

        /**
         * text must be non-null. Equal text skips the set entirely, and an unfocused box is
         * scrolled back to the start. The finally block re-reads the box's real text into lastText
         * and clears syncing even if the set throws, so the next user edit is compared against
         * what the box actually holds.
         */
        public void syncValue(String text) {
            syncing = true;
            try {
                if (!text.equals(m_94155_())) {
                    m_94144_(text);
                }
                if (!m_93696_()) {
                    showNumberStart();
                }
            } finally {
                lastText = m_94155_();
                syncing = false;
            }
        }

        /**
         * Losing focus resets the view to the start of the number. Gaining focus leaves the
         * position to super.
         */
        @Override
        public void m_93692_(boolean focused) {
            super.m_93692_(focused);
            if (!focused) {
                showNumberStart();
            }
        }

        private void showNumberStart() {
            m_94196_(0);
            m_94208_(0);
        }
    }
}
