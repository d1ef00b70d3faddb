/*
 * Renders screen-space pressure-wave distortion: it copies the current framebuffer's depth and
 * color into textures it owns, then draws one viewport-covering triangle per wave through a loaded
 * shader. captureDepth must run earlier in the same frame, because it sizes the textures, copies
 * depth and records the viewport. render uses that capture once and refuses to draw if the
 * viewport has changed since. For each wave it scissors to the wave's screen bounds, copies scene
 * color again, sets uniforms and draws. State snapshots the GL state both passes change and
 * restores it on close, and appendLayers builds the wave list.
 */
package org.zenmerio.rvp.client.visual.shockwave;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.performance.RVP_RenderMetric;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformance;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformanceRecorder;
import org.zenmerio.rvp.client.performance.RVP_RenderStage;
import org.zenmerio.rvp.client.render.RVP_BlendModeState;
import org.zenmerio.rvp.client.render.RVP_GlStateSync;
import org.zenmerio.rvp.weapon.visual.RVP_PressureWaveGeometry;
import org.zenmerio.rvp.weapon.visual.RVP_ShockwaveRuntimeTuning;

/**
 * Owns two textures, a vertex array and a buffer; they are recreated whenever the captured
 * viewport size changes and are freed by release.
 */
final class RVP_PressureWavePass {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * One drawable shell whose fields feed shader uniforms; bounds is a box in normalized device
	 * coordinates (-1..1) used both to scissor and to estimate drawn pixels.
	 */
	record Wave(Vector3f center, float innerRadius, float outerRadius, float brightness, float fade, float refraction,
			float dispersion, float age, RVP_PressureWaveGeometry.Bounds bounds, Vector3f noiseOrigin) {
	}

	/**
	 * Always adds body, then adds a refraction-only shell when the tuned refraction times body
	 * fade and the tuned thickness both exceed 0.0001. The shell keeps the body's other fields,
	 * has brightness 0 and refraction equal to force, and spans outerRadius*(1-width) to
	 * outerRadius; for example, outer 10 and width 0.2 give a shell from 8 to 10.
	 */
	static void appendLayers(List<Wave> target, Wave body, RVP_ShockwaveRuntimeTuning.Snapshot tuning, float standardAge) {
		target.add(body);
		float force = tuning.pressureRefraction(standardAge);
		// A zero or negative fade also returns here, because the product is then not positive.
		if (force * body.fade <= 0.0001F) {
			return;
		}
		float width = tuning.pressureThickness(standardAge);
		if (width <= 0.0001F) {
			return;
		}
		target.add(new Wave(body.center, body.outerRadius * (1.0F - width), body.outerRadius, 0.0F, body.fade, force,
				body.dispersion, body.age, body.bounds, body.noiseOrigin));
	}

	/**
	 * Set by the registration callback; while it is null, captureDepth and render do nothing.
	 */
	private ShaderInstance shader;
	/**
	 * Texture names owned by this pass; 0 means not allocated.
	 */
	private int sceneColor;
	private int sceneDepth;
	private int width;
	private int height;
	/**
	 * Set by a successful captureDepth and cleared by render, discardDepth and release, so one
	 * capture allows at most one render.
	 */
	private boolean depthReady;
	/**
	 * Viewport (x, y, width, height) at capture time; render draws only when the current viewport
	 * equals it exactly.
	 */
	private final int[] depthViewport = new int[4];
	private int vertexArray;
	private int vertexBuffer;

	void registerShader(RegisterShadersEvent event) throws IOException {
		event.registerShader(new ShaderInstance(event.getResourceProvider(),
				RVP_MOD.modLocation("pressure_wave_mist_gradient"), DefaultVertexFormat.f_85814_),
				loaded -> shader = loaded);
	}

	boolean captureDepth() {
		RenderSystem.assertOnRenderThread();
		// Cleared first so a skipped or failed capture never leaves an earlier depth copy marked
		// usable.
		depthReady = false;
		if (shader == null) {
			return false;
		}
		try (RVP_RenderPerformanceRecorder.Scope performance = RVP_RenderPerformance.scope(RVP_RenderStage.PRESSURE_DEPTH);
				State state = new State()) {
			// Returns early for an empty viewport, no first draw buffer, or no depth attachment
			// with a positive depth size; closing State still restores GL state.
			if (state.viewport[2] <= 0 || state.viewport[3] <= 0 || state.drawBuffers[0] == 0 || !state.hasDepth()) {
				return false;
			}
			// Must come before the copy, because copyScene writes a viewport-sized region into
			// sceneDepth.
			ensureSize(state.viewport[2], state.viewport[3]);
			// With a depth-format texture bound, the copy reads the depth buffer of the read
			// framebuffer, which State bound to the current draw framebuffer.
			copyScene(sceneDepth, state.viewport);
			RVP_RenderPerformance.copy(state.viewport[2], state.viewport[3], Float.BYTES);
			System.arraycopy(state.viewport, 0, depthViewport, 0, depthViewport.length);
			depthReady = true;
			return true;
		}
	}

	void discardDepth() {
		depthReady = false;
	}

	/**
	 * Debug dump of framebuffer, draw buffer, depth attachment type and sampler bindings on units
	 * 0 and 1. The value -1 means the sampler queries were skipped, and the min-filter query runs
	 * only when unit 1 has a sampler.
	 */
	void logFrameState() {
		int framebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
		int attachment = framebuffer == 0 ? GL11.GL_DEPTH : GL30.GL_DEPTH_ATTACHMENT;
		int depthType = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment,
				GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
		GLCapabilities capabilities = GL.getCapabilities();
		boolean samplerSupported = capabilities.OpenGL33 || capabilities.GL_ARB_sampler_objects;
		int sampler0 = samplerSupported ? GL30.glGetIntegeri(GL33.GL_SAMPLER_BINDING, 0) : -1;
		int sampler1 = samplerSupported ? GL30.glGetIntegeri(GL33.GL_SAMPLER_BINDING, 1) : -1;
		LOGGER.debug(
				"RVP冲击波绘制状态: shaderLoaded={} worldDepthReady={} framebuffer={} drawBuffer={} depthType={} sampler0={} sampler1={} depthMinFilter={}",
				shader != null, depthReady, framebuffer, GL11.glGetInteger(GL20.GL_DRAW_BUFFER0), depthType,
				sampler0, sampler1, sampler1 <= 0 ? 0 : GL33.glGetSamplerParameteri(sampler1, GL11.GL_TEXTURE_MIN_FILTER));
	}

	void render(Matrix4f projection, Matrix4f view, List<Wave> waves) {
		// The flag is consumed before any check, so each call needs a fresh captureDepth whether
		// or not it draws.
		boolean ready = depthReady;
		depthReady = false;
		if (shader == null || !ready) {
			return;
		}
		try (RVP_RenderPerformanceRecorder.Scope performance = RVP_RenderPerformance.scope(RVP_RenderStage.PRESSURE)) {
			RenderSystem.assertOnRenderThread();
			try (State state = new State()) {
				// A moved or resized viewport would misalign the depth copy, so nothing is drawn.
				if (state.viewport[2] <= 0 || state.viewport[3] <= 0 || state.drawBuffers[0] == 0
						|| !Arrays.equals(state.viewport, depthViewport)) {
					return;
				}
				shader.m_173350_("SceneColor", sceneColor);
				shader.m_173350_("SceneDepth", sceneDepth);
				// The matrices are copied before inverting, so the caller's projection and view
				// stay unchanged; the Matrix3f takes only the upper-left 3x3 of view.
				shader.m_173356_("InverseProjection").m_5679_(new Matrix4f(projection).invert());
				shader.m_173356_("ViewToWorld").m_200759_(new Matrix3f(view).invert());
				shader.m_173356_("ProjectionScale").m_7971_(projection.m00(), projection.m11());
				shader.m_173356_("ScreenSize").m_7971_(this.width, this.height);
				GL30.glBindVertexArray(vertexArray);
				// The triangle covers the whole viewport, so depth test, depth writes and culling
				// are off and only the scissor limits each wave's area.
				RVP_GlStateSync.depthTest(false);
				RVP_GlStateSync.depthMask(false);
				RVP_GlStateSync.cull(false);
				RVP_GlStateSync.scissor(true);
				GL11.glDisable(GL11.GL_STENCIL_TEST);
				RVP_GlStateSync.colorMask(true, true, true, true);
				// Unbinding samplers on units 0 and 1 lets the textures' own filter and wrap
				// settings apply; State restores the earlier bindings.
				if (state.samplerSupported) {
					GL33.glBindSampler(0, 0);
					GL33.glBindSampler(1, 0);
				}
				// Draws only to the first draw buffer; State.close restores the full list.
				GL11.glDrawBuffer(state.drawBuffers[0]);
				for (Wave wave : waves) {
					// Waves outside the viewport, or outside the caller's active scissor box, are
					// skipped before any copy.
					if (!state.scissor(wave.bounds)) {
						continue;
					}
					// Each wave copies the full viewport after earlier waves have drawn into the
					// same buffer, so overlapping waves distort already distorted pixels, and the
					// copy cost grows with the wave count.
					copyScene(sceneColor, state.viewport);
					RVP_RenderPerformance.copy(this.width, this.height, Float.BYTES * 2);
					RVP_RenderPerformance.add(RVP_RenderMetric.ITEMS, 1L);
					shader.m_173356_("CenterView").m_142276_(wave.center);
					shader.m_173356_("Radii").m_7971_(wave.innerRadius, wave.outerRadius);
					shader.m_173356_("Brightness").m_5985_(wave.brightness);
					shader.m_173356_("LifeFade").m_5985_(wave.fade);
					shader.m_173356_("Refraction").m_5985_(wave.refraction);
					shader.m_173356_("Dispersion").m_5985_(wave.dispersion);
					shader.m_173356_("Age").m_5985_(wave.age);
					shader.m_173356_("NoiseOrigin").m_142276_(wave.noiseOrigin);
					shader.m_173363_();
					try {
						// With blending off, the shader output replaces the pixels inside the
						// scissor.
						RVP_GlStateSync.blend(false);
						// Estimated pixels are NDC span times half the size: bounds from -0.5 to
						// 0.5 on a 1920-wide target give ceil(1.0*0.5*1920) = 960 columns.
						RVP_RenderPerformance.draw((long) Math.ceil((wave.bounds.right() - wave.bounds.left()) * 0.5D * this.width)
								* (long) Math.ceil((wave.bounds.top() - wave.bounds.bottom()) * 0.5D * this.height),
								Float.BYTES * 2);
						GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
					} finally {
						shader.m_173362_();
					}
				}
			}
		}
	}

	/**
	 * Keyed only on size; sceneColor being 0 marks the first call, when width and height are still
	 * 0. release runs first, so the old objects are freed before the new ones are made.
	 */
	private void ensureSize(int requestedWidth, int requestedHeight) {
		if (sceneColor != 0 && width == requestedWidth && height == requestedHeight) {
			return;
		}
		release();
		this.width = requestedWidth;
		this.height = requestedHeight;
		sceneColor = createTexture(GL30.GL_RGBA16F, GL11.GL_RGBA, GL11.GL_LINEAR);
		// 32-bit float depth with nearest filtering, so depth values are never interpolated
		// between texels.
		sceneDepth = createTexture(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_NEAREST);
		vertexArray = GL30.glGenVertexArrays();
		vertexBuffer = GL15.glGenBuffers();
		// This replaces the caller's vertex array binding; State restores it on close.
		GL30.glBindVertexArray(vertexArray);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
		// Single oversized triangle that covers the whole viewport
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER,
				new float[] { -1f, -1f, 0f, 3f, -1f, 0f, -1f, 3f, 0f }, GL15.GL_STATIC_DRAW);
		GL20.glEnableVertexAttribArray(0);
		// Attribute 0 is a tightly packed vec3 position.
		GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, Float.BYTES * 3, 0L);
	}

	/**
	 * Allocates storage with no initial data, sized from the width and height fields, which must
	 * be set before this is called.
	 */
	private int createTexture(int internalFormat, int format, int filter) {
		int texture = GL11.glGenTextures();
		RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE0);
		RVP_GlStateSync.bindTexture2D(texture);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, GL11.GL_FLOAT, 0L);
		return texture;
	}

	/**
	 * Copies the current read buffer's viewport region to the texture origin; the texture must be
	 * at least as large as the viewport.
	 */
	private static void copyScene(int texture, int[] viewport) {
		RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE0);
		RVP_GlStateSync.bindTexture2D(texture);
		GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, viewport[0], viewport[1], viewport[2], viewport[3]);
	}

	/**
	 * Each name is zeroed after deletion, so repeated calls only reset fields. Clearing
	 * depthViewport means no render matches until the next capture.
	 */
	void release() {
		depthReady = false;
		Arrays.fill(depthViewport, 0);
		if (sceneColor != 0) {
			RenderSystem.deleteTexture(sceneColor);
			sceneColor = 0;
		}
		if (sceneDepth != 0) {
			RenderSystem.deleteTexture(sceneDepth);
			sceneDepth = 0;
		}
		if (vertexBuffer != 0) {
			GL15.glDeleteBuffers(vertexBuffer);
			vertexBuffer = 0;
		}
		if (vertexArray != 0) {
			GL30.glDeleteVertexArrays(vertexArray);
			vertexArray = 0;
		}
		this.width = 0;
		this.height = 0;
	}

	/**
	 * Field initializers run before the constructor body, so these queries see the caller's state
	 * before anything is changed.
	 */
	private static final class State implements AutoCloseable {
		private final RVP_BlendModeState blendModeState = RVP_BlendModeState.capture();
		private final int drawFramebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
		private final int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		private final int sourceReadBuffer;
		private final int[] drawBuffers;
		private final int[] viewport = new int[4];
		private final boolean scissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
		private final int[] scissorBox = new int[4];
		private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		private final ShaderInstance previousShader = RenderSystem.getShader();
		private final int vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		private final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
		private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		private final int[] textures = new int[2];
		private final int[] samplers = new int[textures.length];
		private final boolean samplerSupported = GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects;
		private final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
		private final boolean[] colorMask = new boolean[4];
		private final boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		private final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
		private final int blendSourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
		private final int blendDestinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
		private final int blendSourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
		private final int blendDestinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
		private final int blendEquationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
		private final int blendEquationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);

		/**
		 * Besides capturing state, this binds the read framebuffer to the draw framebuffer and
		 * reads from its first draw buffer, so copies read what the caller is drawing to.
		 */
		private State() {
			GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
			GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
			ByteBuffer bytes = BufferUtils.createByteBuffer(4);
			GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, bytes);
			for (int i = 0; i < colorMask.length; i++) {
				colorMask[i] = bytes.get(i) != 0;
			}
			int[] source = new int[GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS)];
			// The list is trimmed after its last non-zero entry but keeps at least one; for
			// example, [A, 0, B, 0] gives length 3 and all zeros give [0].
			int resolved = 1;
			for (int i = 0; i < source.length; i++) {
				source[i] = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i);
				if (source[i] != 0) {
					resolved = i + 1;
				}
			}
			drawBuffers = Arrays.copyOf(source, resolved);
			for (int i = 0; i < textures.length; i++) {
				// Querying units 0 and 1 changes the active unit, which is restored below.
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
				textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
				if (samplerSupported) {
					samplers[i] = GL30.glGetIntegeri(GL33.GL_SAMPLER_BINDING, i);
				}
			}
			GL13.glActiveTexture(activeTexture);
			RVP_GlStateSync.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, drawFramebuffer);
			// Read after the rebind, so this is the draw framebuffer's read buffer, which close
			// restores before rebinding the original read framebuffer.
			sourceReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
			GL11.glReadBuffer(drawBuffers[0]);
		}

		/**
		 * The default framebuffer names its depth GL_DEPTH and others use GL_DEPTH_ATTACHMENT;
		 * both an attached object and a positive depth bit count are required.
		 */
		private boolean hasDepth() {
			int attachment = drawFramebuffer == 0 ? GL11.GL_DEPTH : GL30.GL_DEPTH_ATTACHMENT;
			return GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment,
					GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) != GL11.GL_NONE
					&& GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment,
					GL30.GL_FRAMEBUFFER_ATTACHMENT_DEPTH_SIZE) > 0;
		}

		/**
		 * Maps NDC bounds to window pixels, rounding outward; for example, left -0.5 on a viewport
		 * at x 0 and width 800 gives floor(0.25*800) = 200. The result is clipped to the caller's
		 * scissor box when active, and the method returns false if nothing remains.
		 */
		private boolean scissor(RVP_PressureWaveGeometry.Bounds bounds) {
			int left = viewport[0] + (int) Math.floor((bounds.left() * 0.5F + 0.5F) * viewport[2]);
			int bottom = viewport[1] + (int) Math.floor((bounds.bottom() * 0.5F + 0.5F) * viewport[3]);
			int right = viewport[0] + (int) Math.ceil((bounds.right() * 0.5F + 0.5F) * viewport[2]);
			int top = viewport[1] + (int) Math.ceil((bounds.top() * 0.5F + 0.5F) * viewport[3]);
			if (scissorEnabled) {
				left = Math.max(left, scissorBox[0]);
				bottom = Math.max(bottom, scissorBox[1]);
				right = Math.min(right, scissorBox[0] + scissorBox[2]);
				top = Math.min(top, scissorBox[1] + scissorBox[3]);
			}
			if (right <= left || top <= bottom) {
				return false;
			}
			GL11.glScissor(left, bottom, right - left, top - bottom);
			return true;
		}

		/**
		 * Draw buffers are set while the draw framebuffer is bound, and the read buffer is
		 * restored on it before the original read framebuffer is bound again.
		 */
		@Override
		public void close() {
			RVP_GlStateSync.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
			GL20.glDrawBuffers(drawBuffers);
			RVP_GlStateSync.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, drawFramebuffer);
			GL11.glReadBuffer(sourceReadBuffer);
			RVP_GlStateSync.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
			GL30.glBindVertexArray(vertexArray);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
			for (int i = 0; i < textures.length; i++) {
				RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE0 + i);
				RVP_GlStateSync.bindTexture2D(textures[i]);
				if (samplerSupported) {
					GL33.glBindSampler(i, samplers[i]);
				}
			}
			RVP_GlStateSync.activeTexture(activeTexture);
			// Restores both the shader tracked by RenderSystem and the raw program binding.
			RenderSystem.setShader(() -> previousShader);
			RVP_GlStateSync.useProgram(program);
			RVP_GlStateSync.depthTest(depthTest);
			RVP_GlStateSync.depthMask(depthMask);
			RVP_GlStateSync.cull(cull);
			RVP_GlStateSync.scissor(scissorEnabled);
			restoreEnabled(GL11.GL_STENCIL_TEST, stencil);
			RVP_GlStateSync.colorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
			GL11.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
			RVP_GlStateSync.restoreBlend(blend, blendSourceRgb, blendDestinationRgb, blendSourceAlpha,
					blendDestinationAlpha, blendEquationRgb, blendEquationAlpha);
			blendModeState.restore();
		}

		private static void restoreEnabled(int capability, boolean enabled) {
			if (enabled) {
				GL11.glEnable(capability);
			} else {
				GL11.glDisable(capability);
			}
		}
	}
}
