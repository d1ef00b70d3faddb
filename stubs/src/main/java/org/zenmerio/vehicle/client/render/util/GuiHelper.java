// Stand-in for the vehicle mod's GuiHelper (ywzj_vehicle): HUD shape drawing; draws nothing here.
package org.zenmerio.vehicle.client.render.util;

import com.mojang.blaze3d.vertex.PoseStack;

public class GuiHelper {
    public static void drawCircle(PoseStack poseStack, float x, float y, float radius, int color, float width, float start, float end) { }
}
