/*
 * Makes and draws a blurred copy of the screen for frosted panels. capture() shrinks the main
 * render target by repeated halving blits into levels held by RVP_GuiBlurBuffers and keeps the
 * smallest level as the backdrop. tile() draws the matching part of that backdrop under a
 * rectangle, so it draws nothing unless a capture has stored a backdrop since the last suspend()
 * or release(). suspend() drops only the backdrop, release() also releases the buffers, and
 * prepareOne() hands the same size inputs to the buffers' own preparation step.
 */
package org.zenmerio.rvp.client.screen;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL30;
import org.zenmerio.rvp.client.gui.RVP_GuiBlurBuffers;

final class RVP_MapFrost {
   private static final RVP_GuiBlurBuffers buffers = new RVP_GuiBlurBuffers();
   /**
    * Holds the smallest level from the last capture, or null when none was made; tile() reads it,
    * and suspend() and release() clear it.
    */
   private static RenderTarget backdrop;

   private RVP_MapFrost() {
   }

   static void capture(GuiGraphics guiGraphics) {
      Minecraft minecraft = Minecraft.m_91087_();
      RenderTarget main = minecraft.m_91385_();
      RenderTarget source = main;
      // The target width is a sixth of the GUI width, with a floor of 1.
      int targetWidth = Math.max(1, guiGraphics.m_280182_() / 6);
      guiGraphics.m_280262_();

      // Halve the screen repeatedly with linear blits to get a cheap blur
      int level;
      // Does at most 6 halvings, each rounding up. For a 1920-pixel main target with a GUI width
      // of 960, the target is 160, widths go 960, 480, 240, 120, and the loop stops after 4
      // levels.
      for (level = 0; level < 6 && source.f_83915_ > targetWidth; level++) {
         int nextWidth = Math.max(1, (source.f_83915_ + 1) / 2);
         int nextHeight = Math.max(1, (source.f_83916_ + 1) / 2);
         RenderTarget destination = buffers.level(level, nextWidth, nextHeight);
         GL30.glBindFramebuffer(36008, source.f_83920_);
         GL30.glBindFramebuffer(36009, destination.f_83920_);
         // Copies the whole source view into the smaller destination, using framebuffer ids bound
         // directly through GL30.
         GL30.glBlitFramebuffer(0, 0, source.f_83917_, source.f_83918_, 0, 0, nextWidth, nextHeight, 16384, 9729);
         source = destination;
      }

      // Runs after the raw GL30 binds above, which changed the bound framebuffers outside the
      // render target objects.
      main.m_83947_(true);
      // If main was already no wider than the target, no level ran; backdrop then becomes null and
      // tile() skips drawing.
      backdrop = source == main ? null : source;
   }

   static void tile(GuiGraphics guiGraphics, int left, int top, int right, int bottom) {
      RenderTarget source = backdrop;
      if (source != null && right > left && bottom > top) {
         guiGraphics.m_280262_();
         float guiWidth = (float)guiGraphics.m_280182_();
         float guiHeight = (float)guiGraphics.m_280206_();
         Matrix4f pose = guiGraphics.m_280168_().m_85850_().m_252922_();
         // Corners go through the pose and are divided by the GUI size, so the texture coordinates
         // pick the part of the full-screen backdrop that lies behind the rectangle.
         float u0 = RVP_TacticalViewport.guiX(pose, (float)left) / guiWidth;
         float u1 = RVP_TacticalViewport.guiX(pose, (float)right) / guiWidth;
         // v is flipped because OpenGL texture rows count from the bottom while GUI y grows
         // downward.
         float v0 = 1.0F - RVP_TacticalViewport.guiY(pose, (float)top) / guiHeight;
         float v1 = 1.0F - RVP_TacticalViewport.guiY(pose, (float)bottom) / guiHeight;
         RenderSystem.setShader(GameRenderer::m_172817_);
         RenderSystem.setShaderTexture(0, source.m_83975_());
         RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
         BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
         buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
         buffer.m_252986_(pose, (float)left, (float)top, 0.0F).m_7421_(u0, v0).m_5752_();
         buffer.m_252986_(pose, (float)left, (float)bottom, 0.0F).m_7421_(u0, v1).m_5752_();
         buffer.m_252986_(pose, (float)right, (float)bottom, 0.0F).m_7421_(u1, v1).m_5752_();
         buffer.m_252986_(pose, (float)right, (float)top, 0.0F).m_7421_(u1, v0).m_5752_();
         BufferUploader.m_231202_(buffer.m_231175_());
      }
   }

   static void release() {
      backdrop = null;
      buffers.release();
   }

   /**
    * Unlike release(), keeps the buffers for reuse.
    */
   static void suspend() {
      backdrop = null;
   }

   static boolean prepareOne() {
      Minecraft minecraft = Minecraft.m_91087_();
      RenderTarget main = minecraft.m_91385_();
      return buffers.prepareOne(main.f_83917_, main.f_83918_, Math.max(1, minecraft.m_91268_().m_85445_() / 6));
   }
}
