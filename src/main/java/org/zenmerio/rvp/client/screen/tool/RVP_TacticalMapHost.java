/*
 * Gives map tools read-only access to the side-panel bounds, the map's vertical extent and the
 * font, so a tool can lay itself out without holding the screen.
 */
package org.zenmerio.rvp.client.screen.tool;

import net.minecraft.client.gui.Font;

/**
 * What a map tool sees of the tactical map screen: the side panel it draws in, the map's top and
 * bottom (in the screen's map coordinates, which the mouse positions given to tools use too) and
 * the font.
 */
public interface RVP_TacticalMapHost {
    int sideLeft();

    int sideRight();

    int mapTop();

    int mapBottom();

    Font font();
}
