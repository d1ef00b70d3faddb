// Stand-in for the vehicle mod's RenderHelper (ywzj_vehicle): HUD fills and marks; draws nothing here.
package org.zenmerio.vehicle.util;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

public class RenderHelper {
    public static void fill(GuiGraphics graphics, RenderType type, float x1, float y1, float x2, float y2, float z, int color) { }

    public static void drawCross(GuiGraphics graphics, int x, int y, int size, int color) { }
}
