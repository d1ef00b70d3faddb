/*
 * Shared drawing helpers for the map screen's panels, tabs and labels. glass() lays the blurred
 * backdrop from RVP_MapFrost under a two-colour m_280024_ pass. title() and toolbarTab() build
 * slanted shapes one pixel column or row at a time. The text helpers choose between cutting,
 * shrinking and scrolling a string that is wider than its box, with clipping routed through
 * RVP_TacticalViewport so it follows the current pose. ListArea turns a pixel band and a row
 * height into visible-row counts, scroll limits and hit tests.
 */
package org.zenmerio.rvp.client.screen;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class RVP_MapChrome {
   public static final int TEXT = -788750;
   public static final int MUTED = -2366754;
   public static final int INK = -1;
   public static final int ACCENT = -865419;

   private RVP_MapChrome() {
   }

   public static void scissor(GuiGraphics guiGraphics, int left, int top, int right, int bottom) {
      RVP_TacticalViewport.scissor(guiGraphics, left, top, right, bottom);
   }

   public static void glass(GuiGraphics guiGraphics, int left, int top, int right, int bottom) {
      RVP_MapFrost.tile(guiGraphics, left, top, right, bottom);
      guiGraphics.m_280024_(left, top, right, bottom, 1293756459, 1880102684);
   }

   public static void strip(GuiGraphics guiGraphics, int left, int top, int right, int bottom, boolean selected, boolean hover) {
      if (selected || hover) {
         // Draws only when selected or hovered; when both flags are set, selected wins and picks
         // the first pair of colours.
         guiGraphics.m_280024_(left, top, right, bottom, selected ? 1173222896 : 854455792, selected ? 651815137 : 433711329);
      }
   }

   public static void title(GuiGraphics guiGraphics, Font font, String label, int left, int top, int right, int bottom) {
      // slant is a third of the height, at most 6: an 18-pixel title gets 6, a 12-pixel title gets
      // 4. The body starts slant pixels in, and the loop fills that gap.
      int slant = Math.min(6, (bottom - top) / 3);
      guiGraphics.m_280024_(left + slant, top, right, bottom, 955118832, 451342314);
      // Slanted left edge, one pixel column at a time
      for (int slice = 0; slice < slant; slice++) {
         // Column slice starts slant - slice pixels below top, so with slant 4 the columns start
         // 4, 3, 2 and 1 below top, rising toward the body.
         guiGraphics.m_280509_(left + slice, top + slant - slice, left + slice + 1, bottom, 686223338);
      }

      // Text starts 4 pixels past the slant and keeps 8 pixels less than the body width;
      // vertically it is centred on textHeight, plus one pixel.
      line(guiGraphics, font, label, left + slant + 4, top + (bottom - top - textHeight(font)) / 2 + 1, right - left - slant - 8, -788750);
   }

   static void toolbarTab(GuiGraphics graphics, Font font, Component component, int x, int y, int w, int h, boolean dropdown, int textColor) {
      int right = x + w;
      int bottom = y + h;
      // cut is a quarter of the height, at most 8; rows y to y + cut - 1 form the top edge, and
      // the m_280024_ call below fills the rest.
      int cut = Math.min(8, h / 4);
      int shine = -784382904;

      for (int j = 0; j < cut; j++) {
         // Row j starts cut - j pixels in, which slants the left edge, while the second fill
         // covers a strip cut - j wide at the right that narrows to nothing toward the body.
         graphics.m_280509_(x + cut - j, y + j, right, y + j + 1, shine);
         graphics.m_280509_(right - cut + j, y + j, right, y + j + 1, -5406403);
      }

      graphics.m_280024_(x, y + cut, right, bottom, shine, -535159518);
      // A dropdown reserves 16 pixels or h - 7 at the right, whichever is smaller; for h = 24 that
      // is 16, and the glyph centre sits at right - 11.
      int karetWidth = dropdown ? Math.min(16, h - 7) : 0;
      buttonLabel(graphics, font, component, x + 2, y, right - 2 - karetWidth, bottom, textColor);
      if (dropdown) {
         RVP_MapGlyph.DOWN.draw(graphics, right - 3 - karetWidth / 2, y + h / 2 + 1, karetWidth, textColor);
      }

   }

   static float textScale() {
      return 1.0F;
   }

   static int textHeight(Font font) {
      return font.f_92710_;
   }

   static void text(GuiGraphics graphics, Font font, FormattedCharSequence text, int x, int y, int color) {
      graphics.m_280649_(font, text, x, y, color, true);
   }

   public static void line(GuiGraphics guiGraphics, Font font, String value, int x, int y, int width, int color) {
      if (width > 0) {
         // textScale() returns 1, so the whole pixel width reaches m_92834_; a zero or negative
         // width draws nothing.
         String fitted = font.m_92834_(value, (int)((float)width / textScale()));
         text(guiGraphics, font, Component.m_237113_(fitted).m_7532_(), x, y, color);
      }

   }

   public static void fitLine(GuiGraphics guiGraphics, Font font, String value, int x, int y, int width, int color) {
      if (width > 0) {
         // The scale is box width over text width, capped at 1; max(1, ...) avoids dividing by
         // zero for an empty string. A 60-pixel box with 100-pixel text gives 0.6 and scrolls,
         // while 80-pixel text gives 0.75 and shrinks.
         float scale = Math.min(1.0F, (float)width / (float)Math.max(1, font.m_92895_(value)));
         // Too small to read when shrunk: scroll instead
         if (scale < 0.68F) {
            // The box is widened by 3 on each side and raised by 1, which cancels scrollingLabel's
            // pad and its +1 vertical offset, so the text keeps the same x, y and width.
            scrollingLabel(guiGraphics, font, Component.m_237113_(value), x - 3, y - 1, x + width + 3, y + textHeight(font) - 1, color, false);
         } else {
            guiGraphics.m_280168_().m_85836_();

            try {
               // Shrunk text is moved down by half the height it lost, (1 - scale) * textHeight /
               // 2, so it stays centred on the full line.
               guiGraphics.m_280168_().m_252880_((float)x, (float)y + (1.0F - scale) * (float)textHeight(font) * 0.5F, 0.0F);
               guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);
               guiGraphics.m_280056_(font, value, 0, 0, color, true);
            } finally {
               // Placed in finally so the pose change is undone even when drawing throws.
               guiGraphics.m_280168_().m_85849_();
            }
         }
      }

   }

   public static void buttonLabel(GuiGraphics guiGraphics, Font font, Component component, int x, int y, int right, int bottom, int color) {
      scrollingLabel(guiGraphics, font, component, x, y, right, bottom, color, true);
   }

   static void scrollingLabel(GuiGraphics guiGraphics, Font font, Component c, int x, int y, int right, int bottom, int color, boolean centered) {
      int pad = 3;
      // The pad of 3 comes off each side, so a box 6 pixels wide or less draws nothing.
      int visibleWidth = right - x - pad * 2;
      if (visibleWidth > 0) {
         int width = Math.round((float)font.m_92852_(c) * textScale());
         int overflow = width - visibleWidth;
         // Centred text is placed at the box middle and uncentred text starts after the pad;
         // overflowing text replaces this position below.
         int left = centered ? x + (right - x - width) / 2 : x + pad;
         if (overflow > 0) {
            // Swing the text back and forth, pausing at both ends
            double timeSeconds = (double)Util.m_137550_() / 1000.0D;
            double speedPxPerSecond = 24.0D;
            // One full back-and-forth cycle lasts overflow / 24 seconds, but never less than 3: 48
            // pixels of overflow gives max(3, 2) = 3 seconds.
            double cycleTicks = timeSeconds / Math.max(3.0D, (double)overflow / speedPxPerSecond);
            double smooth = 0.5D - 0.5D * Math.cos(cycleTicks * Math.PI * 2.0D);
            double delay = 0.25D;
            // Scaling by 1.5, shifting by 0.25 and clamping holds progress at 0 while smooth is
            // below 1/6 and at 1 above 5/6, which makes the pauses at each end.
            double progress = Mth.m_14008_(smooth * 1.5D - delay, 0.0D, 1.0D);
            left = x + pad - (int)Math.round((double)overflow * progress);
            // Clips only while scrolling; the m_280618_ call below sits under the same overflow
            // test, so the two calls stay paired.
            RVP_TacticalViewport.scissor(guiGraphics, x + pad, y, right - pad, bottom);
         }

         text(guiGraphics, font, c.m_7532_(), left, y + (bottom - y - textHeight(font)) / 2 + 1, color);
         if (overflow > 0) {
            guiGraphics.m_280618_();
         }

      }
   }

   /**
    * Rows are step pixels tall and start at top; only rows that fit wholly above bottom count as
    * visible.
    */
   public static record ListArea(int top, int bottom, int step) {
      public int visible() {
         return Math.max(0, (this.bottom - this.top) / this.step);
      }

      public int clamp(int first, int total) {
         // Keeps first within 0 to total - visible(); when there are fewer rows than fit, the
         // upper bound becomes 0.
         return Mth.m_14045_(first, 0, Math.max(0, total - this.visible()));
      }

      public int rowAt(double mouseY, int first, int total) {
         // The hit band ends at the last whole row, not at bottom. With top 20, bottom 75 and step
         // 10, visible() is 5 and mouseY 72 returns -1, while mouseY 34 with first 3 gives row 4.
         // Rows at or past total also return -1.
         if (!(mouseY < (double)this.top) && !(mouseY >= (double)(this.top + this.visible() * this.step))) {
            int row = first + ((int)mouseY - this.top) / this.step;
            return row < total ? row : -1;
         } else {
            return -1;
         }
      }

      public int y(int row, int first) {
         return this.top + (row - first) * this.step;
      }
   }
}
