/*
 * Maps the GUI onto a 960 by 540 reference canvas and converts between local drawing coordinates
 * and GUI coordinates. of() stores the stretched canvas size and a scale for each axis, and mapX
 * and mapY turn mouse positions into canvas units. The static helpers apply a pose's scale and
 * translation, both for scissoring and for RVP_MapFrost's texture lookups.
 */
package org.zenmerio.rvp.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

record RVP_TacticalViewport(int width, int height, float scaleX, float scaleY) {
   private static final int REFERENCE_WIDTH = 960;
   private static final int REFERENCE_HEIGHT = 540;

   static RVP_TacticalViewport of(int guiWidth, int guiHeight) {
      int physicalWidth = Math.max(1, guiWidth);
      int physicalHeight = Math.max(1, guiHeight);
      // The uniform scale fits the reference inside the GUI, so one axis matches the reference and
      // the other grows. For 1280 by 600 the scale is 1.111, the canvas is 1152 by 540, and both
      // stored scales come out near 1.111.
      float uniformScale = Math.min((float)physicalWidth / 960.0F, (float)physicalHeight / 540.0F);
      int width = Math.round((float)physicalWidth / uniformScale);
      int height = Math.round((float)physicalHeight / uniformScale);
      return new RVP_TacticalViewport(width, height, (float)physicalWidth / (float)width, (float)physicalHeight / (float)height);
   }

   double mapX(double mouseX) {
      return mouseX / (double)this.scaleX;
   }

   double mapY(double mouseY) {
      return mouseY / (double)this.scaleY;
   }

   // Scissor in screen space, honouring the current pose translation and scale
   static void scissor(GuiGraphics guiGraphics, int left, int top, int right, int bottom) {
      Matrix4f pose = guiGraphics.m_280168_().m_85850_().m_252922_();
      // Flooring the top-left corner and rounding up the bottom-right keeps partly covered pixels
      // inside the clip.
      guiGraphics.m_280588_(Mth.m_14143_(guiX(pose, (float)left)), Mth.m_14143_(guiY(pose, (float)top)), Mth.m_14167_(guiX(pose, (float)right)), Mth.m_14167_(guiY(pose, (float)bottom)));
   }

   static float guiX(Matrix4f pose, float localX) {
      // Only the diagonal scale and the translation are used, so any rotation or shear in the pose
      // is ignored.
      return pose.m00() * localX + pose.m30();
   }

   static float guiY(Matrix4f pose, float localY) {
      return pose.m11() * localY + pose.m31();
   }
}
