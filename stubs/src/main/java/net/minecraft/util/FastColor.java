// Stand-in for Minecraft's FastColor (host): packs and unpacks ABGR colour ints.
package net.minecraft.util;

public class FastColor {
    public static class ABGR32 {
        /** red */
        public static int m_266313_(int color) {
            return color & 255;
        }

        /** green */
        public static int m_266446_(int color) {
            return color >> 8 & 255;
        }

        /** blue */
        public static int m_266247_(int color) {
            return color >> 16 & 255;
        }

        /** color(alpha, blue, green, red) */
        public static int m_266248_(int alpha, int blue, int green, int red) {
            return alpha << 24 | blue << 16 | green << 8 | red;
        }
    }
}
