/*
 * Keeps the off-screen GL resources for a screen-space lighting pass, plus the helpers that draw
 * into them. Each frame, captureDepth copies the main framebuffer's depth into sceneDepth and
 * allocates the scene color, scene depth and light targets on first use or on a size change. It
 * also sets a one-shot flag that captureColor consumes before copying the color attachment into
 * sceneColor. Passes then call bind or clearColorTarget on a target, may set profiling counts, and
 * draw one full-screen triangle with replace, screen, max or premultiplied-over blending. The
 * nested State saves GL bindings and toggles on construction and puts them back on close, and
 * release deletes every object and zeros its handle.
 */
package org.zenmerio.rvp.client.light;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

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
import org.zenmerio.rvp.client.performance.RVP_RenderMetric;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformance;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformanceRecorder;
import org.zenmerio.rvp.client.performance.RVP_RenderStage;
import org.zenmerio.rvp.client.render.RVP_BlendModeState;
import org.zenmerio.rvp.client.render.RVP_GlStateSync;
import org.zenmerio.rvp.light.RVP_BloomParameters;

final class RVP_ScreenFrameResources {

    /**
     * Every handle below is a GL object name where zero means not allocated; the allocators test
     * for zero before creating, and release sets it back to zero after deleting.
     */
    private int sceneColor;

    private int sceneDepth;

    /**
     * Depth copied from an external texture by captureDistantDepth, sized independently of width
     * and height and reallocated only when the source's level-0 size changes.
     */
    private int distantDepth;

    private int distantWidth;

    private int distantHeight;

    /**
     * Depth-only framebuffer created lazily by copyDepth and reused as the read source for every
     * depth copy.
     */
    private int depthReadFramebuffer;

    private int lightTexture;

    private int lightFramebuffer;

    private int glowTexture;

    private int glowFramebuffer;

    private int plumeVisibilityTexture;

    private int plumeVisibilityFramebuffer;

    /**
     * Indexed [level][ping]: four bloom levels, each with two textures so a pass can read one and
     * write the other; sizes come from bloomWidth and bloomHeight.
     */
    private final int[][] bloomTextures = new int[4][2];

    private final int[][] bloomFramebuffers = new int[4][2];

    /**
     * Holds the full-screen triangle layout set up in ensureSize; bind rebinds it before every
     * pass.
     */
    private int vertexArray;

    private int vertexBuffer;

    /**
     * Size of sceneColor, sceneDepth and the light target, zero after release.
     */
    private int width;

    private int height;

    /**
     * Set only by a successful captureDepth; every captureDepth attempt, captureColor, discard and
     * release clear it, so a color capture must follow its own depth capture.
     */
    private boolean depthReady;

    /**
     * Pixel and ray-step counts reported with each draw; bind resets them and profileArea or
     * profileRaySteps overwrite them.
     */
    private long profilePixels;

    private int profileRaySteps;

    /**
     * Framebuffer whose depth was last captured; color copies read from it and proceed only when
     * the caller passes the same id.
     */
    private int sourceFramebuffer;

    /**
     * Scratch buffer for clearColorTarget, filled and read back within one call.
     */
    private static final FloatBuffer CLEAR_COLOR = BufferUtils.createFloatBuffer(4);

    /**
     * Takes its arguments from m_91385_: f_83920_ as the framebuffer, m_83980_() as the depth
     * texture, and f_83915_ and f_83916_ as width and height.
     */
    boolean captureDepth() {
        Minecraft minecraft = Minecraft.m_91087_();
        return captureDepth(
                minecraft.m_91385_().f_83920_,
                minecraft.m_91385_().m_83980_(),
                minecraft.m_91385_().f_83915_,
                minecraft.m_91385_().f_83916_
        );
    }

    boolean captureDepth(int main, int depth, int width, int height) {
        // Cleared first so every early return below leaves no stale permission for captureColor.
        depthReady = false;
        // A non-positive id or size counts as not ready rather than allocating empty textures.
        if (main <= 0 || depth <= 0 || width <= 0 || height <= 0) {
            return false;
        }
        // State is opened after the profiling scope, so it closes first and the bindings changed
        // by allocation and copying are restored inside the measured stage.
        try (RVP_RenderPerformanceRecorder.Scope ignored =
                     RVP_RenderPerformance.scope(RVP_RenderStage.SCENE_DEPTH);
             State ignoredState = new State()) {
            // When the size differs this deletes and recreates the scene targets, and also deletes
            // glow, bloom, plume and distant depth, which are recreated only by their own
            // allocators.
            ensureSize(width, height);
            // Fails without setting the flag if the depth texture's level-0 size differs from the
            // frame size, for example a 1920×1080 frame with a 1280×720 depth texture.
            if (!copyDepth(depth, sceneDepth, this.width, this.height)) {
                return false;
            }
            sourceFramebuffer = main;
            depthReady = true;
            return true;
        }
    }

        /**
         * Copies another depth texture into distantDepth; its size is read from GL instead of
         * passed in. The destination is reused while the size matches and replaced when it
         * changes. Returns false for a non-positive name, a name that is not a texture, or a
         * texture whose level 0 is empty.
         */
        boolean captureDistantDepth(int sourceTexture) {
            try (RVP_RenderPerformanceRecorder.Scope ignored =
                         RVP_RenderPerformance.scope(RVP_RenderStage.SCENE_DISTANT_DEPTH);
                 State ignoredState = new State()) {
                if (sourceTexture <= 0 || !GL11.glIsTexture(sourceTexture)) {
                    return false;
                }
                RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE0);
                RVP_GlStateSync.bindTexture2D(sourceTexture);
                // The size is read on unit 0 after binding the source there, and copyDepth later
                // checks the destination against it again.
                int width = GL11.glGetTexLevelParameteri(
                        GL11.GL_TEXTURE_2D,
                        0,
                        GL11.GL_TEXTURE_WIDTH
                );
                int height = GL11.glGetTexLevelParameteri(
                        GL11.GL_TEXTURE_2D,
                        0,
                        GL11.GL_TEXTURE_HEIGHT
                );
                if (width <= 0 || height <= 0) {
                    return false;
                }
                // Replaced on first use or when the size changes; with a matching size the
                // existing texture is kept and its allocation is not counted again.
                if (distantDepth == 0 || distantWidth != width || distantHeight != height) {
                    if (distantDepth != 0) {
                        RenderSystem.deleteTexture(distantDepth);
                    }
                    distantDepth = texture(
                            width,
                            height,
                            GL30.GL_DEPTH_COMPONENT32F,
                            GL11.GL_DEPTH_COMPONENT,
                            GL11.GL_NEAREST
                    );
                    distantWidth = width;
                    distantHeight = height;
                }
                return copyDepth(sourceTexture, distantDepth, distantWidth, distantHeight);
            }
        }

    /**
     * Copies level 0 of a depth texture by attaching it to the read framebuffer and calling
     * glCopyTexSubImage2D, which reads from the read framebuffer into the texture bound on unit 0.
     * Returns false, copying nothing, when the source is not a texture, its size differs from
     * width and height, or the framebuffer is incomplete.
     */
    private boolean copyDepth(int sourceTexture, int destination, int width, int height) {
        if (!GL11.glIsTexture(sourceTexture)) {
            return false;
        }
        RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE0);
        RVP_GlStateSync.bindTexture2D(sourceTexture);
        if (GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) != width
                || GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT)
                        != height) {
            return false;
        }
        // On creation the name is bound to both targets and its draw and read buffers are set to
        // none; it only ever holds a depth attachment, and those settings stay with the
        // framebuffer for later copies.
        if (depthReadFramebuffer == 0) {
            depthReadFramebuffer = GL30.glGenFramebuffers();
            RVP_GlStateSync.bindFramebuffer(GL30.GL_FRAMEBUFFER, depthReadFramebuffer);
            GL11.glDrawBuffer(GL11.GL_NONE);
            GL11.glReadBuffer(GL11.GL_NONE);
        } else {
            RVP_GlStateSync.bindFramebuffer(
                    GL30.GL_READ_FRAMEBUFFER,
                    depthReadFramebuffer
            );
        }
        // Detaches whatever was attached before attaching the source.
        GL30.glFramebufferTexture2D(
                GL30.GL_READ_FRAMEBUFFER,
                GL30.GL_DEPTH_ATTACHMENT,
                GL11.GL_TEXTURE_2D,
                0,
                0
        );
        GL30.glFramebufferTexture2D(
                GL30.GL_READ_FRAMEBUFFER,
                GL30.GL_DEPTH_ATTACHMENT,
                GL11.GL_TEXTURE_2D,
                sourceTexture,
                0
        );
        // The finally block detaches the source even on the incomplete path, so the shared
        // framebuffer never keeps a caller's texture attached.
        try {
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) {
                return false;
            }
            RVP_GlStateSync.bindTexture2D(destination);
            GL11.glCopyTexSubImage2D(
                    GL11.GL_TEXTURE_2D,
                    0,
                    0,
                    0,
                    0,
                    0,
                    width,
                    height
            );
            // Counts four bytes per pixel for the 32-bit float depth copy.
            RVP_RenderPerformance.copy(width, height, Float.BYTES);
        } finally {
            GL30.glFramebufferTexture2D(
                    GL30.GL_READ_FRAMEBUFFER,
                    GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D,
                    0,
                    0
            );
        }
        return true;
    }

    /**
     * Uses f_83920_, f_83915_ and f_83916_ of m_91385_ as framebuffer, width and height.
     */
    boolean captureColor() {
        Minecraft minecraft = Minecraft.m_91087_();
        return captureColor(
                minecraft.m_91385_().f_83920_,
                minecraft.m_91385_().f_83915_,
                minecraft.m_91385_().f_83916_
        );
    }

    /**
     * Consumes the flag set by captureDepth, clearing it whether or not a copy happens, so a
     * second call returns false until depth is captured again. It copies only when the framebuffer
     * and size match that capture.
     */
    boolean captureColor(int main, int width, int height) {
        boolean ready = depthReady;
        depthReady = false;
        return ready && sourceFramebuffer == main && width == this.width && height == this.height
                && copyColor();
    }

        boolean refreshCompositeColor() {
            Minecraft minecraft = Minecraft.m_91087_();
            return refreshCompositeColor(
                    minecraft.m_91385_().f_83920_,
                    minecraft.m_91385_().f_83915_,
                    minecraft.m_91385_().f_83916_
            );
        }

        /**
         * Copies color again without needing the depth flag, as long as the scene targets exist
         * and the framebuffer and size still match the last depth capture, so it may run several
         * times after one capture.
         */
        boolean refreshCompositeColor(int main, int width, int height) {
            return sceneColor != 0 && sourceFramebuffer == main
                    && this.width == width && this.height == height && copyColor();
        }

        /**
         * Copies color attachment 0 of sourceFramebuffer into sceneColor at the stored size; only
         * the read buffer selection is saved and put back around the copy.
         */
        private boolean copyColor() {
        try (RVP_RenderPerformanceRecorder.Scope ignored =
                     RVP_RenderPerformance.scope(RVP_RenderStage.SCENE_COLOR)) {
            RVP_GlStateSync.bindFramebuffer(
                    GL30.GL_READ_FRAMEBUFFER,
                    sourceFramebuffer
            );
            if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
                    != GL30.GL_FRAMEBUFFER_COMPLETE) {
                return false;
            }
            int previousRead = GL11.glGetInteger(GL11.GL_READ_BUFFER);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            try {
                RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE0);
                RVP_GlStateSync.bindTexture2D(sceneColor);
                GL11.glCopyTexSubImage2D(
                        GL11.GL_TEXTURE_2D,
                        0,
                        0,
                        0,
                        0,
                        0,
                        width,
                        height
                );
                // Counts eight bytes per pixel, matching the RGBA16F sceneColor format.
                RVP_RenderPerformance.copy(width, height, Float.BYTES * 2);
            } finally {
                GL11.glReadBuffer(previousRead);
            }
        }
        return true;
    }

    /**
     * Returns early when scene color exists at the requested size. Otherwise release frees
     * everything, and only the scene color, scene depth and light targets and the triangle buffers
     * are rebuilt here.
     */
    private void ensureSize(int width, int height) {
        if (sceneColor != 0 && this.width == width && this.height == height) {
            return;
        }
        release();
        this.width = width;
        this.height = height;
        sceneColor = texture(
                this.width,
                this.height,
                GL30.GL_RGBA16F,
                GL11.GL_RGBA,
                GL11.GL_LINEAR
        );
        // Depth uses nearest filtering so each lookup returns one stored value, while the color
        // targets filter linearly.
        sceneDepth = texture(
                this.width,
                this.height,
                GL30.GL_DEPTH_COMPONENT32F,
                GL11.GL_DEPTH_COMPONENT,
                GL11.GL_NEAREST
        );
        lightTexture = texture(
                this.width,
                this.height,
                GL30.GL_RGBA16F,
                GL11.GL_RGBA,
                GL11.GL_LINEAR
        );
        lightFramebuffer = framebuffer(lightTexture);
        vertexArray = GL30.glGenVertexArrays();
        vertexBuffer = GL15.glGenBuffers();
        GL30.glBindVertexArray(vertexArray);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
        // Single oversized triangle covering the whole screen
        GL15.glBufferData(
                GL15.GL_ARRAY_BUFFER,
                new float[] {
                        -1.0F, -1.0F, 0.0F,
                        3.0F, -1.0F, 0.0F,
                        -1.0F, 3.0F, 0.0F
                },
                GL15.GL_STATIC_DRAW
        );
        // The three positions form a triangle whose long edge passes through (1,1), so clipping
        // leaves exactly the [-1,1] square. Attribute 0 reads three floats at a 12-byte stride,
        // and this layout is recorded in the vertex array.
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, Float.BYTES * 3, 0L);
    }

        /**
         * Creates a full-size glow target and the 4×2 bloom textures and framebuffers, filling
         * only slots still at zero. After the first call it costs nothing, and after a resize it
         * rebuilds what release deleted. Sizes use the current width and height, which stay zero
         * until ensureSize has run.
         */
        void ensureBloom() {
            if (glowTexture == 0) {
                glowTexture = texture(width, height, GL30.GL_RGBA16F, GL11.GL_RGBA, GL11.GL_LINEAR);
            }
            if (glowFramebuffer == 0) {
                glowFramebuffer = framebuffer(glowTexture);
            }
        for (int level = 0; level < 4; level++) {
            for (int ping = 0; ping < 2; ping++) {
                if (bloomTextures[level][ping] == 0) {
                    bloomTextures[level][ping] = texture(
                            bloomWidth(level),
                            bloomHeight(level),
                            GL30.GL_RGBA16F,
                            GL11.GL_RGBA,
                            GL11.GL_LINEAR
                    );
                }
                if (bloomFramebuffers[level][ping] == 0) {
                    bloomFramebuffers[level][ping] = framebuffer(bloomTextures[level][ping]);
                }
            }
        }
            }

                /**
                 * Allocates a single-pixel RGBA16F target and its framebuffer once; the texture
                 * handle guards both because release deletes them together.
                 */
                void ensurePlumeVisibility() {
                    if (plumeVisibilityTexture != 0) {
                        return;
                    }
                    plumeVisibilityTexture = texture(
                            1,
                            1,
                            GL30.GL_RGBA16F,
                            GL11.GL_RGBA,
                            GL11.GL_NEAREST
                    );
                    plumeVisibilityFramebuffer = framebuffer(plumeVisibilityTexture);
                }

    /**
     * Allocates a 2D texture on unit 0 with clamped edges and no data upload, leaving it bound to
     * that unit for the caller.
     */
    private static int texture(
            int width,
            int height,
            int internal,
            int format,
            int filter
    ) {
        int texture = GL11.glGenTextures();
        RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE0);
        RVP_GlStateSync.bindTexture2D(texture);
        GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_MIN_FILTER,
                filter
        );
        GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_MAG_FILTER,
                filter
        );
        GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_WRAP_S,
                GL12.GL_CLAMP_TO_EDGE
        );
        GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_WRAP_T,
                GL12.GL_CLAMP_TO_EDGE
        );
        // Compare mode 0 turns off depth comparison, so sampling a depth texture returns stored
        // depth rather than a comparison result.
        GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL14.GL_TEXTURE_COMPARE_MODE,
                0
        );
        GL11.glTexImage2D(
                GL11.GL_TEXTURE_2D,
                0,
                internal,
                width,
                height,
                0,
                format,
                GL11.GL_FLOAT,
                0L
        );
        // Counts 8 bytes per pixel for RGBA16F and 4 otherwise, so a 1920×1080 color target adds
        // 16,588,800 bytes and a depth target 8,294,400. The long cast keeps large products from
        // overflowing int.
        RVP_RenderPerformance.add(
                RVP_RenderMetric.ALLOCATION_BYTES,
                (long) width * height * (internal == GL30.GL_RGBA16F ? 8L : 4L)
        );
        return texture;
    }

    /**
     * Wraps one texture as color attachment 0 and sends drawing to it, leaving the new framebuffer
     * bound for drawing. An incomplete framebuffer is deleted before the exception is thrown,
     * while the texture is left to the caller.
     */
    private static int framebuffer(int color) {
        int framebuffer = GL30.glGenFramebuffers();
        RVP_GlStateSync.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(
                GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D,
                color,
                0
        );
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                != GL30.GL_FRAMEBUFFER_COMPLETE) {
            GL30.glDeleteFramebuffers(framebuffer);
            throw new IllegalStateException("RVP lighting framebuffer incomplete");
        }
        return framebuffer;
    }

    /**
     * Prepares a pass that writes one target. It binds the target with attachment 0 as the draw
     * buffer, sets the viewport and selects the triangle's vertex array. It turns off depth,
     * culling, scissor and stencil so the triangle reaches every viewport pixel. Profiling resets
     * to the full area with zero ray steps, so profileArea or profileRaySteps only take effect
     * after bind.
     */
    void bind(int framebuffer, int width, int height) {
        profilePixels = (long) width * height;
        profileRaySteps = 0;
        RVP_GlStateSync.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
        GL11.glViewport(0, 0, width, height);
        GL30.glBindVertexArray(vertexArray);
        RVP_GlStateSync.depthTest(false);
        RVP_GlStateSync.depthMask(false);
        RVP_GlStateSync.cull(false);
        RVP_GlStateSync.scissor(false);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        RVP_GlStateSync.colorMask(true, true, true, true);
        // Unbinds sampler objects on units 0 to 5, the same units State saves, so each texture's
        // own filter and wrap settings apply.
        if (GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects) {
            for (int unit = 0; unit < 6; unit++) {
                GL33.glBindSampler(unit, 0);
            }
        }
    }

    /**
     * Draws the triangle with blending off, so shader output replaces the target. m_173363_ runs
     * before the draw, and m_173362_ runs in finally even if the draw throws.
     */
    void draw(ShaderInstance shader) {
        shader.m_173363_();
        try {
            RVP_GlStateSync.blend(false);
            RVP_RenderPerformance.draw(profilePixels, profileRaySteps);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        } finally {
            shader.m_173362_();
        }
    }

        /**
         * Same as draw, but timed under the given stage.
         */
        void draw(ShaderInstance shader, RVP_RenderStage stage) {
            try (RVP_RenderPerformanceRecorder.Scope ignored =
                         RVP_RenderPerformance.scope(stage)) {
                draw(shader);
            }
        }

        /**
         * Overrides the counts reported by later draws, clamping negatives to zero. The area is
         * computed in long, so 50000×50000 gives 2,500,000,000, which is beyond int.
         */
        void profileArea(int width, int height, int raySteps) {
            profilePixels = Math.max(0L, (long) width * height);
            profileRaySteps = Math.max(0, raySteps);
        }

        void profileRaySteps(int raySteps) {
            profileRaySteps = Math.max(0, raySteps);
        }

        /**
         * Also adds items to the ITEMS metric inside the stage scope.
         */
        void draw(ShaderInstance shader, RVP_RenderStage stage, int items) {
            try (RVP_RenderPerformanceRecorder.Scope ignored =
                         RVP_RenderPerformance.scope(stage)) {
                RVP_RenderPerformance.add(RVP_RenderMetric.ITEMS, items);
                draw(shader);
            }
        }

        /**
         * Clears one target to transparent black, reading the current clear color first and
         * setting it back afterward so other code keeps its value. Through bind, this also resets
         * the profiling counts.
         */
        void clearColorTarget(int framebuffer, int width, int height) {
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, CLEAR_COLOR);
            bind(framebuffer, width, height);
        GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glClearColor(
                CLEAR_COLOR.get(0),
                CLEAR_COLOR.get(1),
                CLEAR_COLOR.get(2),
                    CLEAR_COLOR.get(3)
            );
        }

        /**
         * Same as draw, but using the screen blend that beginEmissionBlend sets.
         */
        void drawEmission(ShaderInstance shader) {
            shader.m_173363_();
            try {
                beginEmissionBlend();
                RVP_RenderPerformance.draw(profilePixels, profileRaySteps);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            } finally {
                shader.m_173362_();
            }
        }

        void drawEmission(ShaderInstance shader, RVP_RenderStage stage) {
            try (RVP_RenderPerformanceRecorder.Scope ignored =
                         RVP_RenderPerformance.scope(stage)) {
                drawEmission(shader);
            }
        }

        /**
         * Screen blend gives color = src × (1 − dst) + dst, so a 0.5 source over 0.5 yields 0.75,
         * and inputs in [0,1] never exceed 1. The alpha factors zero and one keep the target's
         * alpha.
         */
        void beginEmissionBlend() {
            RVP_GlStateSync.blend(true);
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            RVP_GlStateSync.blendFunction(
                    GL11.GL_ONE_MINUS_DST_COLOR,
                    GL11.GL_ONE,
                    GL11.GL_ZERO,
                    GL11.GL_ONE
            );
        }

        /**
         * Same as draw, but using the max blend that beginContributionBlend sets.
         */
        void drawContribution(ShaderInstance shader) {
            shader.m_173363_();
            try {
                beginContributionBlend();
                RVP_RenderPerformance.draw(profilePixels, profileRaySteps);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            } finally {
                shader.m_173362_();
            }
        }

        /**
         * With GL_MAX the factors are ignored and each channel keeps the larger of source and
         * target, so 0.6 over 0.3 leaves 0.6 and overlapping contributions do not add.
         */
        void beginContributionBlend() {
            RVP_GlStateSync.blend(true);
            RenderSystem.blendEquation(GL14.GL_MAX);
            RVP_GlStateSync.blendFunction(
                    GL11.GL_ONE,
                    GL11.GL_ONE,
                    GL11.GL_ONE,
                    GL11.GL_ONE
            );
        }

        /**
         * Same as draw, but using the blend that beginVolumeSmokeBlend sets.
         */
        void drawVolumeSmoke(ShaderInstance shader) {
            shader.m_173363_();
            try {
                beginVolumeSmokeBlend();
                RVP_RenderPerformance.draw(profilePixels, profileRaySteps);
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            } finally {
                shader.m_173362_();
            }
        }

        /**
         * Premultiplied-alpha over gives color = src + dst × (1 − srcAlpha); source 0.2 with alpha
         * 0.5 over 0.8 yields 0.6, and the target's alpha is kept.
         */
        void beginVolumeSmokeBlend() {
            RVP_GlStateSync.blend(true);
            RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
            RVP_GlStateSync.blendFunction(
                    GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ZERO,
                    GL11.GL_ONE
            );
        }

    /**
     * Deletes each nonzero object and zeros its handle, so a second call does nothing. Sizes are
     * set to zero, so the next ensureSize and captureDistantDepth allocate again.
     * sourceFramebuffer is left as it was.
     */
    void release() {
        depthReady = false;
        if (sceneColor != 0) {
            RenderSystem.deleteTexture(sceneColor);
            sceneColor = 0;
        }
        if (sceneDepth != 0) {
            RenderSystem.deleteTexture(sceneDepth);
            sceneDepth = 0;
        }
        if (distantDepth != 0) {
            RenderSystem.deleteTexture(distantDepth);
            distantDepth = 0;
        }
        if (depthReadFramebuffer != 0) {
            GL30.glDeleteFramebuffers(depthReadFramebuffer);
            depthReadFramebuffer = 0;
        }
        if (lightTexture != 0) {
            RenderSystem.deleteTexture(lightTexture);
            lightTexture = 0;
        }
        if (lightFramebuffer != 0) {
            GL30.glDeleteFramebuffers(lightFramebuffer);
            lightFramebuffer = 0;
        }
        if (glowTexture != 0) {
            RenderSystem.deleteTexture(glowTexture);
            glowTexture = 0;
        }
        if (glowFramebuffer != 0) {
            GL30.glDeleteFramebuffers(glowFramebuffer);
            glowFramebuffer = 0;
        }
        if (plumeVisibilityTexture != 0) {
            RenderSystem.deleteTexture(plumeVisibilityTexture);
            plumeVisibilityTexture = 0;
        }
        if (plumeVisibilityFramebuffer != 0) {
            GL30.glDeleteFramebuffers(plumeVisibilityFramebuffer);
            plumeVisibilityFramebuffer = 0;
        }
        for (int level = 0; level < 4; level++) {
            for (int ping = 0; ping < 2; ping++) {
                if (bloomTextures[level][ping] != 0) {
                    RenderSystem.deleteTexture(bloomTextures[level][ping]);
                    bloomTextures[level][ping] = 0;
                }
                if (bloomFramebuffers[level][ping] != 0) {
                    GL30.glDeleteFramebuffers(bloomFramebuffers[level][ping]);
                    bloomFramebuffers[level][ping] = 0;
                }
            }
        }
        if (vertexBuffer != 0) {
            GL15.glDeleteBuffers(vertexBuffer);
            vertexBuffer = 0;
        }
        if (vertexArray != 0) {
            GL30.glDeleteVertexArrays(vertexArray);
            vertexArray = 0;
        }
        width = 0;
        height = 0;
        distantWidth = 0;
        distantHeight = 0;
    }

    /**
     * Drops a pending depth capture so the next captureColor fails; every texture stays allocated.
     */
    void discard() {
        depthReady = false;
    }

    /**
     * Each accessor returns a raw GL name, which is zero when not allocated or after release.
     */
    int color() {
        return sceneColor;
    }

    int depth() {
        return sceneDepth;
    }

    int distantDepth() {
        return distantDepth;
    }

    int light() {
        return lightTexture;
    }

    int lightTarget() {
        return lightFramebuffer;
    }

        int glow() {
            return glowTexture;
        }

        int glowTarget() {
            return glowFramebuffer;
        }

            int plumeVisibility() {
                return plumeVisibilityTexture;
            }

            int plumeVisibilityTarget() {
                return plumeVisibilityFramebuffer;
            }

        /**
         * Only the array bounds are checked, so level must be 0–3 and ping 0–1.
         */
        int bloom(int level, int ping) {
            return bloomTextures[level][ping];
        }

    int bloomTarget(int level, int ping) {
        return bloomFramebuffers[level][ping];
    }

    /**
     * Framebuffer of the last successful depth capture, which release does not clear.
     */
    int mainTarget() {
        return sourceFramebuffer;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

        /**
         * Both bloom sizes come from RVP_BloomParameters.size applied to the current full size.
         */
        int bloomWidth(int level) {
            return RVP_BloomParameters.size(width, level);
        }

        int bloomHeight(int level) {
            return RVP_BloomParameters.size(height, level);
        }

    /** Captures the relevant GL state on creation and restores it on close. */
    static final class State implements AutoCloseable {

        /**
         * Field initializers run in declaration order when a State is constructed, each reading
         * one piece of GL state; the constructor then fills the arrays that need indexed or
         * per-unit queries.
         */
        private final RVP_BlendModeState blendModeState =
                RVP_BlendModeState.capture();

        private final int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);

        private final int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);

        /**
         * One entry for each draw buffer slot the driver reports.
         */
        private final int[] drawBuffers = new int[GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS)];

        private final int[] viewport = new int[4];

        private final int[] scissor = new int[4];

        private final boolean scissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);

        private final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);

        private final boolean[] colorMask = new boolean[4];

        private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);

        private final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);

        private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);

        private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);

        private final int[] blendFactors = {
                GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA)
        };

        private final int[] blendEquations = {
                GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
                GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA)
        };

        private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);

        /**
         * Both the RenderSystem shader and the raw program are kept, because close restores them
         * separately.
         */
        private final ShaderInstance shader = RenderSystem.getShader();

        private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);

        private final int buffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);

        private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);

        /**
         * Texture and sampler bindings for units 0 to 5, the same units bind clears samplers on.
         */
        private final int[] textures = new int[6];
        private final int[] samplers = new int[6];

        private final boolean samplerSupported =
                GL.getCapabilities().OpenGL33
                        || GL.getCapabilities().GL_ARB_sampler_objects;

        State() {
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
            ByteBuffer mask = BufferUtils.createByteBuffer(4);
            // The color write mask is read as four bytes, where any nonzero byte means that
            // channel is writable.
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
            for (int index = 0; index < 4; index++) {
                colorMask[index] = mask.get(index) != 0;
            }
            for (int index = 0; index < drawBuffers.length; index++) {
                drawBuffers[index] = GL11.glGetInteger(
                        GL20.GL_DRAW_BUFFER0 + index
                );
            }
            // Switches units with GL13.glActiveTexture directly while reading each binding, then
            // puts the saved active unit back.
            for (int unit = 0; unit < textures.length; unit++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                textures[unit] = GL11.glGetInteger(
                        GL11.GL_TEXTURE_BINDING_2D
                );
                if (samplerSupported) {
                    samplers[unit] = GL11.glGetInteger(
                            GL33.GL_SAMPLER_BINDING
                    );
                }
            }
            GL13.glActiveTexture(activeTexture);
        }

        /**
         * Rebinds textures unit by unit and sets the active unit last, because each bind applies
         * to whichever unit is active. The raw blend toggle, factors and equations are restored
         * before blendModeState.restore, which runs last.
         */
        @Override
        public void close() {
            RVP_GlStateSync.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            // The default framebuffer only accepts a single draw buffer
            GL20.glDrawBuffers(
                    Arrays.copyOf(
                            drawBuffers,
                            drawFramebuffer == 0 ? 1 : drawBuffers.length
                    )
            );
            RVP_GlStateSync.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            GL11.glScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, buffer);
            for (int unit = 0; unit < textures.length; unit++) {
                RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE0 + unit);
                RVP_GlStateSync.bindTexture2D(textures[unit]);
                if (samplerSupported) {
                    GL33.glBindSampler(unit, samplers[unit]);
                }
            }
            RVP_GlStateSync.activeTexture(activeTexture);
            // The RenderSystem shader is set first and the raw program after it, so the GL binding
            // ends as saved even if the two differed.
            RenderSystem.setShader(() -> shader);
            RVP_GlStateSync.useProgram(program);
            RVP_GlStateSync.depthMask(depthMask);
            RVP_GlStateSync.depthTest(depth);
            RVP_GlStateSync.cull(cull);
            RVP_GlStateSync.scissor(scissorEnabled);
            enabled(GL11.GL_STENCIL_TEST, stencil);
            RVP_GlStateSync.colorMask(
                    colorMask[0],
                    colorMask[1],
                    colorMask[2],
                    colorMask[3]
            );
            RVP_GlStateSync.restoreBlend(
                    blend,
                    blendFactors[0],
                    blendFactors[1],
                    blendFactors[2],
                    blendFactors[3],
                    blendEquations[0],
                    blendEquations[1]
            );
            blendModeState.restore();
        }

        private static void enabled(int capability, boolean value) {
            if (value) {
                GL11.glEnable(capability);
            } else {
                GL11.glDisable(capability);
            }
        }
    }
}
