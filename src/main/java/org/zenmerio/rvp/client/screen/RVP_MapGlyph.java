/*
 * Icons drawn as thick line segments. Each constant holds one or more polylines on a 16 by 16
 * grid, and draw() scales them to the requested size around a centre point, turning every segment
 * into a coloured quad. All segments of a glyph go into one buffer, which is uploaded once with
 * blending enabled after m_280262_ is called on the GuiGraphics.
 */
package org.zenmerio.rvp.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

enum RVP_MapGlyph {
   GPS(new int[]{8, 15, 3, 9, 2, 6, 3, 3, 5, 1, 10, 1, 13, 3, 14, 6, 13, 9, 8, 15}, new int[]{6, 6, 8, 4, 10, 6, 8, 8, 6, 6}),
   RADAR(new int[]{8, 1, 12, 2, 15, 6, 15, 10, 12, 14, 8, 15, 4, 14, 1, 10, 1, 6, 4, 2, 8, 1}, new int[]{4, 9, 5, 6, 8, 4, 11, 6}, new int[]{8, 9, 14, 3}),
   CENTER(new int[]{2, 6, 2, 2, 6, 2}, new int[]{10, 2, 14, 2, 14, 6}, new int[]{14, 10, 14, 14, 10, 14}, new int[]{6, 14, 2, 14, 2, 10}, new int[]{6, 8, 10, 8}, new int[]{8, 6, 8, 10}),
   FOLLOW(new int[]{2, 7, 14, 2, 9, 14, 7, 9, 2, 7}),
   CLOSE(new int[]{3, 3, 13, 13}, new int[]{13, 3, 3, 13}),
   DOWN(new int[]{3, 6, 8, 11, 13, 6}),
   PATROL(new int[]{2, 8, 3, 5, 6, 3, 11, 3, 14, 6, 14, 10, 11, 13, 6, 13, 3, 11}, new int[]{0, 6, 2, 9, 5, 7});

   // Polylines as x,y pairs on a 16x16 grid
   private final int[][] paths;

   /**
    * Each array is one polyline of x,y pairs; an array whose last point repeats its first, as in
    * GPS and FOLLOW, draws a closed outline.
    */
   private RVP_MapGlyph(int[]... points) {
      this.paths = points;
   }

   void draw(GuiGraphics guiGraphics, int centerX, int centerY, int size, int color) {
      guiGraphics.m_280262_();
      // Grid units become pixels at size / 16. Half-thickness is 4.6% of size with a floor of
      // 0.55, which gives 0.736 for size 16.
      float scale = (float)size / 16.0F;
      float thickness = Math.max(0.55F, (float)size * 0.046F);
      Matrix4f pose = guiGraphics.m_280168_().m_85850_().m_252922_();
      BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      RenderSystem.setShader(GameRenderer::m_172811_);
      buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
      int[][] glyphPaths = this.paths;
      int pathCount = glyphPaths.length;

      for (int pathIndex = 0; pathIndex < pathCount; pathIndex++) {
         int[] path = glyphPaths[pathIndex];

         // Each segment becomes a quad widened along its normal
         for (int index = 2; index < path.length; index += 2) {
            // Subtracting 8 puts grid point (8,8) on the centre, so at size 16 the first point of
            // DOWN, (3,6), lands 5 pixels left of the centre and 2 above it.
            float x = (float)centerX + (float)(path[index - 2] - 8) * scale;
            float y = (float)centerY + (float)(path[index - 1] - 8) * scale;
            float dx = (float)(path[index] - path[index - 2]) * scale;
            float dy = (float)(path[index + 1] - path[index - 1]) * scale;
            // The normal (-dy, dx) is scaled to the half-thickness, so each quad is 2 * thickness
            // wide. For DOWN's first segment at size 16, dx = dy = 5 and the length is about 7.07,
            // which gives offsets of about (-0.52, 0.52).
            float invLength = thickness / (float)Math.hypot(dx, dy);
            float xOffset = -dy * invLength;
            float yOffset = dx * invLength;
            // Corners go start-minus, start-plus, end-plus, end-minus so the quad winds around its
            // outline; segment ends are cut square, and neighbouring segments are not joined.
            buffer.m_252986_(pose, x - xOffset, y - yOffset, 0.0F).m_193479_(color).m_5752_();
            buffer.m_252986_(pose, x + xOffset, y + yOffset, 0.0F).m_193479_(color).m_5752_();
            buffer.m_252986_(pose, x + dx + xOffset, y + dy + yOffset, 0.0F).m_193479_(color).m_5752_();
            buffer.m_252986_(pose, x + dx - xOffset, y + dy - yOffset, 0.0F).m_193479_(color).m_5752_();
         }
      }

      BufferUploader.m_231202_(buffer.m_231175_());
   }
}
