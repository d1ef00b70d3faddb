// Stand-in for blaze3d's Lighting (host): light setup that does nothing.
package com.mojang.blaze3d.platform;

/**
 * The light setup here sets no lights; Minecraft's sets the two shader light directions.
 */
public class Lighting {
    /** setupFor3DItems */
    public static void m_84931_() {
    }
}
