/*
 * Draws the video-loss effect: full-screen snow at a given opacity and a centred "NO IMAGE"
 * caption. During shader registration, the tv_snow shader is loaded only if its JSON exists. With
 * the shader, drawSnow sends one textured quad through it, saving and restoring depth, blend and
 * shader state around it. Without the shader, drawFallbackSnow blits a CPU-filled noise texture
 * tinted to the opacity. The static texture fields cache that noise between frames and rebuild it
 * on resize.
 */
package org.zenmerio.rvp.client.gui;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.performance.RVP_RenderMetric;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformance;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformanceRecorder;
import org.zenmerio.rvp.client.performance.RVP_RenderStage;
import org.zenmerio.rvp.client.render.RVP_BlendModeState;
import org.zenmerio.rvp.client.render.RVP_GlStateSync;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RVP_HitlVideoLossRenderer {
	/**
	 * Stays null until the registration callback runs, or is reset to null when the JSON is
	 * absent; drawSnow picks its path on this.
	 */
	private static ShaderInstance snowShader;
	private static final RandomSource random = RandomSource.m_216327_();

	private static DynamicTexture snowTexture;
	private static net.minecraft.resources.ResourceLocation snowTextureLocation;
	/**
	 * The -1 sentinels mark "no texture yet", so the first fallback call always allocates and
	 * fills one.
	 */
	private static int snowWidth = -1;
	private static int snowHeight = -1;
	private static int snowRegenTick = -1;
	private static final int SNOW_REGEN_INTERVAL = 4;

	private RVP_HitlVideoLossRenderer() {
	}

	@SubscribeEvent
	public static void registerShader(final RegisterShadersEvent event) throws IOException {
		// Without the shader JSON, drawSnow uses the dynamic-noise fallback below.
		if (event.getResourceProvider()
				.m_213713_(RVP_MOD.modLocation("shaders/core/tv_snow.json"))
				.isEmpty()) {
			// Clearing here also drops a shader kept from an earlier resource reload that no
			// longer ships the JSON.
			snowShader = null;
			return;
		}
		event.registerShader(
				new ShaderInstance(event.getResourceProvider(), RVP_MOD.modLocation("tv_snow"), DefaultVertexFormat.f_85817_),
				shader -> snowShader = shader);
	}

	public static void drawCaption(final GuiGraphics graphics, final Font font) {
		if (graphics.m_280182_() <= 0 || graphics.m_280206_() <= 0) return;
		final PoseStack pose = graphics.m_280168_();
		pose.m_85836_();
		// Centres the text vertically by moving up half a line height, and horizontally by the
		// half-width offset below.
		pose.m_85837_(graphics.m_280182_() * 0.5D, graphics.m_280206_() * 0.5D - font.f_92710_ * 0.5D, 0.0D);
		// Text only, no background; the shadow keeps it legible over the noise.
		graphics.m_280056_(font, "NO IMAGE", -font.m_92895_("NO IMAGE") / 2, 0, 0xFFFF6060, true);
		pose.m_85849_();
	}

	public static void drawSnow(final GuiGraphics graphics, final float opacity) {
		if (graphics.m_280182_() <= 0 || graphics.m_280206_() <= 0) return;
		// Without the shader, the CPU noise path draws the snow.
		if (snowShader == null) {
			drawFallbackSnow(graphics, opacity);
			return;
		}

		try (final RVP_RenderPerformanceRecorder.Scope ignored = RVP_RenderPerformance.gui(RVP_RenderStage.VIDEO_SNOW, graphics)) {
			// Batched GUI drawing is flushed first so earlier elements sit under the raw quad
			// drawn below.
			graphics.m_280262_();
			final RenderTarget mainRenderTarget = Minecraft.m_91087_().m_91385_();
			// The clock wraps every 120 s (120,000,000,000 ns), so Time stays in [0, 120) and
			// keeps float precision.
			snowShader.m_173348_("Time").m_5985_((System.nanoTime() % 120000000000L) / 1_000_000_000F);
			// Resolution comes from the main render target's pixel size, not the scaled GUI size.
			snowShader.m_173348_("Resolution").m_7971_(mainRenderTarget.f_83917_, mainRenderTarget.f_83918_);
			snowShader.m_173348_("Opacity").m_5985_(opacity);

			// Depth, raw blend factors and equations, the blend-mode snapshot and the shader are
			// all captured before any change, so the finally block can put them back.
			final boolean wasDepthTestEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
			final boolean wasBlendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
			final int previousBlendSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
			final int previousBlendDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
			final int previousBlendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
			final int previousBlendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
			final int previousBlendModeRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
			final int previousBlendModeAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
			final RVP_BlendModeState previousBlendMode = RVP_BlendModeState.capture();
			final ShaderInstance previousShader = RenderSystem.getShader();
			RenderSystem.disableDepthTest();
			try {
				RVP_GlStateSync.restoreBlend(true, GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
				RenderSystem.setShader(() -> snowShader);
				final Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
				final BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
				buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
				buffer.m_252986_(pose, 0.0F, 0.0F, 0.0F).m_7421_(0.0F, 0.0F).m_5752_();
				buffer.m_252986_(pose, 0.0F, graphics.m_280206_(), 0.0F).m_7421_(0.0F, 1.0F).m_5752_();
				buffer.m_252986_(pose, graphics.m_280182_(), graphics.m_280206_(), 0.0F).m_7421_(1.0F, 1.0F).m_5752_();
				buffer.m_252986_(pose, graphics.m_280182_(), 0.0F, 0.0F).m_7421_(1.0F, 0.0F).m_5752_();
				BufferUploader.m_231202_(buffer.m_231175_());
				RVP_RenderPerformance.guiQuad(graphics, graphics.m_280182_(), graphics.m_280206_());
			} finally {
				if (wasDepthTestEnabled) RenderSystem.enableDepthTest();
				RVP_GlStateSync.restoreBlend(
						wasBlendEnabled,
						previousBlendSrcRgb,
						previousBlendDstRgb,
						previousBlendSrcAlpha,
						previousBlendDstAlpha,
						previousBlendModeRgb,
						previousBlendModeAlpha);
				previousBlendMode.restore();
				RenderSystem.setShader(() -> previousShader);
			}
		}
	}

	private static void drawFallbackSnow(final GuiGraphics graphics, final float opacity) {
		final Minecraft minecraft = Minecraft.m_91087_();
		final ClientLevel level = minecraft.f_91073_;
		// Game time drives the regeneration interval, so there is nothing to draw without a level.
		if (level == null) return;
		final int guiWidth = graphics.m_280182_(), guiHeight = graphics.m_280206_();
		try (final RVP_RenderPerformanceRecorder.Scope ignored = RVP_RenderPerformance.gui(RVP_RenderStage.VIDEO_SNOW, graphics)) {
			final ResourceLocation texture = ensureSnowTexture(level.m_46467_(), guiWidth, guiHeight);
			if (texture == null) return;
			// Flushes before setting the colour so elements batched earlier are not tinted by the
			// opacity.
			graphics.m_280262_();
			final float[] previousColor = RenderSystem.getShaderColor().clone();
			try {
				graphics.m_280246_(1F, 1F, 1F, opacity);
				graphics.m_280163_(texture, 0, 0, 0F, 0F, guiWidth, guiHeight, guiWidth, guiHeight);
				// Flushes again while the tint is still set, so the noise quad is drawn with it
				// before the colour is restored.
				graphics.m_280262_();
				RVP_RenderPerformance.guiQuad(graphics, guiWidth, guiHeight);
			} finally {
				graphics.m_280246_(previousColor[0], previousColor[1], previousColor[2], previousColor[3]);
			}
		}
	}

	/** Regenerates only every {@link #SNOW_REGEN_INTERVAL} game ticks, and the backing CPU image is reused. */
	private static ResourceLocation ensureSnowTexture(final long gameTick, final int width, final int height) {
		final Minecraft minecraft = Minecraft.m_91087_();
		if (width <= 0 || height <= 0) return null;
		// The modulo keeps the tick within int range.
		final int tick = (int) (gameTick % 1000000L);
		final boolean resize = snowWidth != width || snowHeight != height;
		// The texture is kept while the size is unchanged and fewer than 4 ticks have passed. A
		// fill at tick 100 is reused through tick 103 and redone at 104. A wrap or jump in time
		// gives a large difference and forces a refill.
		if (snowTexture != null && !resize && Math.abs(tick - snowRegenTick) < SNOW_REGEN_INTERVAL) {
			return snowTextureLocation;
		}
		if (resize || snowTexture == null) {
			// The old texture is closed before a new one of the GUI's width and height replaces
			// it.
			if (snowTexture != null) snowTexture.close();
			final NativeImage img = new NativeImage(width, height, false);
			snowTexture = new DynamicTexture(img);
			// The size goes into the name, so each size gets its own location.
			snowTextureLocation = minecraft.m_91097_().m_118490_("rvp_tv_noise_" + width + "_" + height, snowTexture);
			snowWidth = width;
			snowHeight = height;
		}
		final NativeImage img = snowTexture.m_117991_();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final int roll = random.m_188503_(100);
				// About 90% of pixels are black; the rest get a gray of 60 to 219. R, G and B are
				// equal, so channel order does not matter.
				final int gray = roll < 90 ? 0 : 60 + random.m_188503_(160);
				img.m_84988_(x, y, 0xFF000000 | (gray << 16) | (gray << 8) | gray);
			}
		}
		// The long cast keeps width * height * 4 from overflowing int.
		RVP_RenderPerformance.add(RVP_RenderMetric.UPLOAD_BYTES, (long) width * height * 4L);
		snowTexture.m_117985_();
		// The tick is recorded only after a full refill, which starts the next 4-tick wait.
		snowRegenTick = tick;
		return snowTextureLocation;
	}
}
