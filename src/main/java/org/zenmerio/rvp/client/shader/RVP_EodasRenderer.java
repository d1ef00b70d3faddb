/*
 * Composites a rounded window region at the screen center with the eodas_window shader, using
 * depth and color snapshots of that region of the main framebuffer taken at several points in each
 * frame. beginFrame picks the aircraft and builds or reuses three capture targets. Forge
 * level-stage events then capture terrain depth. The ownship is drawn with the window's depth
 * temporarily overwritten, entity and full-scene depth are captured, and the window is composited
 * at the end of the level. The HUD hooks snapshot the window before HUD drawing and draw it back
 * afterwards, and all of this shares static per-frame flags reset by beginFrame.
 */
package org.zenmerio.rvp.client.shader;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;
import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.compat.acceleratedrendering.RVP_AcceleratedMeshCompat;
import org.zenmerio.rvp.client.light.RVP_LightingCompatibility;
import org.zenmerio.rvp.client.render.RVP_BlendModeState;
import org.zenmerio.rvp.client.render.RVP_GlStateSync;
import org.zenmerio.rvp.client.state.RVP_EodasState;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;

@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_EodasRenderer {
    /**
     * Mode values are sent to the shader's Mode uniform; drawWindow also uses them to choose which
     * textures to bind.
     */
    private static final int COMPOSITE = 0;
    private static final int OCCLUDE_OWNSHIP = 1;
    private static final int RESTORE_DEPTH = 2;
    private static final int RESTORE_HUD_COLOR = 3;
    /**
     * These are created once and handed to RVP_AcceleratedMeshCompat on every renderOwnship call,
     * as the hooks around the ownship layer.
     */
    private static final Runnable BEFORE_ACCELERATED_OWNSHIP = RVP_EodasRenderer::beginAcceleratedOwnship;
    private static final Runnable AFTER_ACCELERATED_OWNSHIP = RVP_EodasRenderer::endAcceleratedOwnship;

    /**
     * The shader-load callback sets this; while it is null, beginFrame never enables the effect.
     */
    private static ShaderInstance windowShader;
    /**
     * This is non-null only after beginFrame found a usable aircraft and valid targets for the
     * current frame.
     */
    private static FixedWingVehicle aircraft;
    private static Targets targets;
    /**
     * These are per-frame progress flags reset in beginFrame, and each stage waits for the one
     * before it: terrain depth, then ownship clipped, then entity depth, then the composite.
     */
    private static boolean terrainCaptured;
    private static boolean clippedOwnship;
    private static boolean submittingOwnship;
    private static boolean acceleratedOwnshipClipped;
    private static boolean entityDepthCaptured;
    private static boolean windowDrawn;
    /**
     * Once a target-creation error sets this, it stays set; only a shader reload clears it.
     */
    private static boolean failed;
    /**
     * The ownship has its own buffer source so its batch can be finished between the two depth
     * passes; it is kept across target rebuilds.
     */
    private static MultiBufferSource.BufferSource ownshipBuffers;

    private RVP_EodasRenderer() {
    }

    /**
     * This class is on the mod bus, unlike the outer class on the Forge bus, because
     * RegisterShadersEvent is fired on the mod bus.
     */
    @Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            // A shader reload discards the capture targets and clears the failure flag, so the
            // next beginFrame retries creation.
            event.registerShader(new ShaderInstance(event.getResourceProvider(), RVP_MOD.modLocation("eodas_window"),
                    DefaultVertexFormat.f_85817_), shader -> {
                windowShader = shader;
                closeTargets();
                failed = false;
            });
        }
    }

    /**
     * This must run before the level-stage events of a frame, because it clears every capture flag
     * so nothing captured in the previous frame is reused.
     */
    public static void beginFrame() {
        aircraft = null;
        terrainCaptured = false;
        clippedOwnship = false;
        submittingOwnship = false;
        acceleratedOwnshipClipped = false;
        entityDepthCaptured = false;
        windowDrawn = false;

        FixedWingVehicle selected = RVP_EodasState.activeAircraft();
        Minecraft mc = Minecraft.m_91087_();
        // It bails out and frees the targets when there is no selected aircraft, or the level
        // check or the f_91074_ check fails. It does the same when the shader is not loaded, an
        // earlier failure stands, or RVP_LightingCompatibility reports shaders active.
        if (selected == null || selected.m_9236_() != mc.f_91073_ || mc.f_91074_ == null
                || windowShader == null || failed || RVP_LightingCompatibility.shadersActive()) {
            closeTargets();
            return;
        }

        RenderTarget main = mc.m_91385_();
        // Targets are rebuilt when the main target object, its size or its stencil setting
        // changes.
        if (targets == null || !targets.matches(main)) {
            closeTargets();
            try {
                targets = new Targets(main);
                if (ownshipBuffers == null) {
                    // This is a 262144-byte initial buffer, made only on the first successful
                    // build and reused after later rebuilds.
                    ownshipBuffers = MultiBufferSource.m_109898_(new BufferBuilder(262144));
                }
            } catch (RuntimeException error) {
                // Setting failed stops a retry on every frame.
                failed = true;
                LogUtils.getLogger().warn("[RVP] 无法初始化 EODAS 渲染目标", error);
                closeTargets();
                return;
            } finally {
                // This runs on both paths, whether target creation succeeded or threw.
                main.m_83947_(true);
            }
        }
        // Because this is assigned last, a failed rebuild leaves aircraft null and the hooks that
        // check it stay off this frame.
        aircraft = selected;
    }

    /**
     * This is true only for the selected aircraft entity, once terrain depth exists, while the
     * main framebuffer is the draw target and stencil test is off.
     */
    public static boolean shouldClip(Entity entity) {
        return aircraft != null && aircraft == entity && canClipMainTarget();
    }

    private static boolean canClipMainTarget() {
        // It queries GL directly for the current draw framebuffer and stencil state rather than
        // relying on tracked flags.
        return terrainCaptured && targets != null
                && GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) == targets.main.f_83920_
                && !GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
    }

    /**
     * The steps run in order: save the window depth into scene and overwrite it (OCCLUDE_OWNSHIP),
     * draw the ownship, then write the saved depth back (RESTORE_DEPTH). The outer finally
     * restores depth even if drawing throws. targets must be non-null here, because
     * drawDepthWindow dereferences it.
     */
    public static void renderOwnship(MultiBufferSource world, Consumer<MultiBufferSource> draw) {
        try {
            drawDepthWindow(OCCLUDE_OWNSHIP);
            submittingOwnship = true;
            RVP_AcceleratedMeshCompat.withOwnshipLayer(world, ownshipBuffers,
                    BEFORE_ACCELERATED_OWNSHIP, AFTER_ACCELERATED_OWNSHIP, () -> {
                        try {
                            draw.accept(ownshipBuffers);
                        } finally {
                            // m_109911_ runs even when draw throws, and always before the outer
                            // finally restores depth.
                            ownshipBuffers.m_109911_();
                        }
                    });
            // This is set only when drawing completes; captureEntityDepth waits for it.
            clippedOwnship = true;
        } finally {
            // The flag is cleared before the restore pass, so submittingOwnship() reads false
            // during it.
            submittingOwnship = false;
            // 恢复主目标在窗口区域内的深度。
            drawDepthWindow(RESTORE_DEPTH);
        }
    }

    public static boolean submittingOwnship() {
        return submittingOwnship;
    }

    /**
     * This hook runs before the accelerated ownship layer. It re-checks canClipMainTarget and
     * records whether it occluded, so endAcceleratedOwnship restores depth only in that case.
     */
    private static void beginAcceleratedOwnship() {
        if (canClipMainTarget()) {
            drawDepthWindow(OCCLUDE_OWNSHIP);
            acceleratedOwnshipClipped = true;
        }
    }

    private static void endAcceleratedOwnship() {
        if (acceleratedOwnshipClipped) {
            acceleratedOwnshipClipped = false;
            drawDepthWindow(RESTORE_DEPTH);
        }
    }

    /**
     * This rewrites only the window's depth: color writes are off and GL_ALWAYS lets the quad's
     * depth replace what is there. In OCCLUDE_OWNSHIP the current depth is first blitted into
     * scene. RESTORE_DEPTH skips the blit and draws from scene's saved depth. WindowDrawState puts
     * all of this state back afterwards.
     */
    private static void drawDepthWindow(int mode) {
        try (WindowDrawState state = new WindowDrawState()) {
            // Scissor is turned off so a leftover scissor box cannot clip the blit or the quad.
            RVP_GlStateSync.scissor(false);
            if (mode == OCCLUDE_OWNSHIP) {
                copyWindow(targets.scene, GL11.GL_DEPTH_BUFFER_BIT);
            }
            targets.main.m_83947_(true);
            RVP_GlStateSync.colorMask(false, false, false, false);
            RVP_GlStateSync.depthMask(true);
            RVP_GlStateSync.depthTest(true);
            RVP_GlStateSync.depthFunction(GL11.GL_ALWAYS);
            drawWindow(mode);
        }
    }

    /**
     * This blits the capture rectangle of main to destination at origin, 1:1 with nearest
     * filtering, for the given buffer bits only. It leaves both framebuffer bindings changed, and
     * every caller restores them.
     */
    private static void copyWindow(RenderTarget destination, int buffer) {
        RVP_GlStateSync.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, targets.main.f_83920_);
        RVP_GlStateSync.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination.f_83920_);
        GL30.glBlitFramebuffer(targets.left, targets.bottom, targets.left + targets.captureWidth,
                targets.bottom + targets.captureHeight, 0, 0, targets.captureWidth,
                targets.captureHeight, buffer, GL11.GL_NEAREST);
    }

    /**
     * This is the standalone form of copyWindow: it saves the draw and read bindings and the
     * scissor state, and puts them back even if the blit throws.
     */
    private static void captureWindow(RenderTarget destination, int buffer) {
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        try {
            RVP_GlStateSync.scissor(false);
            copyWindow(destination, buffer);
        } finally {
            RVP_GlStateSync.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            RVP_GlStateSync.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            RVP_GlStateSync.scissor(scissor);
        }
    }

    /**
     * Entity depth is captured at most once per frame, and only after the ownship pass completed.
     */
    public static void captureEntityDepth() {
        if (aircraft != null && targets != null && clippedOwnship && !entityDepthCaptured) {
            captureWindow(targets.entities, GL11.GL_DEPTH_BUFFER_BIT);
            entityDepthCaptured = true;
        }
    }

    /**
     * HIGHEST priority makes this run before the LOWEST-priority AFTER_LEVEL composite in
     * onRenderLevel, so scene already holds full-level depth when the composite samples it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureWorldDepth(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && aircraft != null
                && targets != null && entityDepthCaptured) {
            captureWindow(targets.scene, GL11.GL_DEPTH_BUFFER_BIT);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (aircraft == null || targets == null) {
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            // Depth at this stage is the only input to the terrain target, and terrainCaptured set
            // here allows ownship clipping to begin.
            captureWindow(targets.terrain, GL11.GL_DEPTH_BUFFER_BIT);
            terrainCaptured = true;
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && entityDepthCaptured) {
            // Only color is blitted into scene, so the depth saved there by captureWorldDepth
            // stays. The composite writes RGB without alpha and leaves main's depth alone.
            try (WindowDrawState state = new WindowDrawState()) {
                RVP_GlStateSync.scissor(false);
                copyWindow(targets.scene, GL11.GL_COLOR_BUFFER_BIT);
                targets.main.m_83947_(true);
                RVP_GlStateSync.colorMask(true, true, true, false);
                RVP_GlStateSync.depthMask(false);
                RVP_GlStateSync.depthTest(false);
                drawWindow(COMPOSITE);
                windowDrawn = true;
            }
        }
    }

    /**
     * This also requires the active aircraft to be the one chosen at beginFrame, so a selection
     * change mid-frame turns the HUD mask off.
     */
    public static boolean windowDrawn() {
        return windowDrawn && RVP_EodasState.activeAircraft() == aircraft;
    }

    /**
     * It returns whether a snapshot was taken. The pending GUI batch is flushed first, so HUD
     * drawn before this call is part of the snapshot.
     */
    public static boolean captureBeforeHud(GuiGraphics graphics) {
        if (!isHudMaskAvailable()) {
            return false;
        }
        flushHud(graphics);
        captureWindow(targets.scene, GL11.GL_COLOR_BUFFER_BIT);
        return true;
    }

    /**
     * HUD drawn since the capture is flushed, then the window is drawn in RESTORE_HUD_COLOR mode
     * from the pre-HUD color, writing all four channels.
     */
    public static void restoreAfterHud(GuiGraphics graphics) {
        if (!isHudMaskAvailable()) {
            return;
        }
        flushHud(graphics);
        try (WindowDrawState state = new WindowDrawState()) {
            targets.main.m_83947_(true);
            RVP_GlStateSync.scissor(false);
            RVP_GlStateSync.colorMask(true, true, true, true);
            RVP_GlStateSync.depthMask(false);
            RVP_GlStateSync.depthTest(false);
            drawWindow(RESTORE_HUD_COLOR);
        }
    }

    /**
     * The mask is available only after this frame's composite ran, and only while main is the
     * current draw target.
     */
    private static boolean isHudMaskAvailable() {
        return windowDrawn() && targets != null && GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)
                == targets.main.f_83920_;
    }

    /**
     * The depth-test enable state read before m_280262_ is put back even if m_280262_ throws.
     */
    private static void flushHud(GuiGraphics graphics) {
        boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        try {
            graphics.m_280262_();
        } finally {
            RVP_GlStateSync.depthTest(depthTest);
        }
    }

    /**
     * This sets the shader, textures, cull and blend without restoring them, so callers must hold
     * a WindowDrawState and have already bound the target and set the masks.
     */
    private static void drawWindow(int mode) {
        RVP_EodasViewport viewport = targets.viewport;
        windowShader.m_173356_("OutputSize").m_7971_(targets.width, targets.height);
        windowShader.m_173356_("CaptureOrigin").m_7971_(targets.left, targets.bottom);
        windowShader.m_173356_("CaptureSize").m_7971_(targets.captureWidth, targets.captureHeight);
        windowShader.m_173356_("Aperture").m_5805_(viewport.halfWidth(),
                viewport.halfHeight(), viewport.radius(), viewport.feather());
        windowShader.m_173356_("Mode").m_142617_(mode);

        RVP_GlStateSync.cull(false);
        RVP_GlStateSync.blend(false);
        RenderSystem.setShader(() -> windowShader);
        boolean composite = mode == COMPOSITE;
        // Slot 0 is scene color for COMPOSITE and RESTORE_HUD_COLOR, and scene depth for the two
        // depth modes. Slots 1 to 3 (terrain, entity and scene depth) are bound only for COMPOSITE
        // and are set to 0 otherwise.
        RenderSystem.setShaderTexture(0, composite || mode == RESTORE_HUD_COLOR
                ? targets.scene.m_83975_() : targets.scene.m_83980_());
        RenderSystem.setShaderTexture(1, composite ? targets.terrain.m_83980_() : 0);
        RenderSystem.setShaderTexture(2, composite ? targets.entities.m_83980_() : 0);
        RenderSystem.setShaderTexture(3, composite ? targets.scene.m_83980_() : 0);

        // 窗口四边形在 NDC 中的半尺寸及对应的纹理坐标。
        float x = viewport.halfWidth() * 2f / targets.width;
        // For example, at 1920x1080 halfWidth is 486, so x = 972/1920 ≈ 0.506 and u runs 0.247 to
        // 0.753 of the full output. halfHeight is 369.36, so y ≈ 0.684 and v runs 0.158 to 0.842.
        float y = viewport.halfHeight() * 2f / targets.height;
        float u0 = (1f - x) * 0.5f;
        float u1 = (1f + x) * 0.5f;
        float v0 = (1f - y) * 0.5f;
        float v1 = (1f + y) * 0.5f;
        // The quad is built in the shared Tesselator buffer and uploaded right away with the
        // shader set above.
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        builder.m_5483_(-x, -y, 0).m_7421_(u0, v0).m_5752_();
        builder.m_5483_(x, -y, 0).m_7421_(u1, v0).m_5752_();
        builder.m_5483_(x, y, 0).m_7421_(u1, v1).m_5752_();
        builder.m_5483_(-x, y, 0).m_7421_(u0, v1).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * When called from another thread, it schedules itself on the render thread because
     * closeTargets makes GL calls.
     */
    public static void clear() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(RVP_EodasRenderer::clear);
            return;
        }
        aircraft = null;
        windowDrawn = false;
        closeTargets();
    }

    /**
     * The current draw and read bindings are saved and re-bound after the targets are deleted.
     * targets is nulled even if close throws.
     */
    private static void closeTargets() {
        if (targets != null) {
            int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            try {
                targets.close();
            } finally {
                targets = null;
                RVP_GlStateSync.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
                RVP_GlStateSync.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            }
        }
    }

    /**
     * This holds the three capture textures, each the size of the window's bounding box plus a
     * 2-pixel margin clamped to the framebuffer, along with the geometry shared by the blits and
     * the shader uniforms. Coordinates are framebuffer pixels, with bottom as the lower edge as
     * glBlitFramebuffer expects.
     */
    private static final class Targets implements AutoCloseable {
        final RenderTarget main;
        final int width;
        final int height;
        final int left;
        final int bottom;
        final int captureWidth;
        final int captureHeight;
        final RVP_EodasViewport viewport;
        private TextureTarget terrain;
        private TextureTarget entities;
        private TextureTarget scene;

        Targets(RenderTarget main) {
            this.main = main;
            width = main.f_83915_;
            height = main.f_83916_;
            viewport = RVP_EodasViewport.forSize(width, height);
            // At 1920x1080, the window spans x 474 to 1446 and y 170.64 to 909.36 before rounding
            // and the margin; the clamps keep the rectangle inside the framebuffer.
            left = Math.max(0, Mth.m_14143_(viewport.centerX() - viewport.halfWidth()) - 2);
            bottom = Math.max(0, Mth.m_14143_(viewport.centerY() - viewport.halfHeight()) - 2);
            captureWidth = Math.min(width, Mth.m_14167_(viewport.centerX() + viewport.halfWidth()) + 2) - left;
            captureHeight = Math.min(height, Mth.m_14167_(viewport.centerY() + viewport.halfHeight()) + 2) - bottom;
            // If a later target fails, close() frees the ones already made, and the error is
            // rethrown to beginFrame.
            try {
                terrain = createTarget();
                entities = createTarget();
                scene = createTarget();
            } catch (RuntimeException error) {
                close();
                throw error;
            }
        }

        private TextureTarget createTarget() {
            TextureTarget target = new TextureTarget(
                    captureWidth, captureHeight, true, Minecraft.f_91002_);
            // Each target copies main's stencil setting; matches() compares it through scene, so a
            // change to main triggers a rebuild.
            if (main.isStencilEnabled()) {
                target.enableStencil();
            }
            return target;
        }

        boolean matches(RenderTarget target) {
            return main == target && width == target.f_83915_ && height == target.f_83916_
                    && scene.isStencilEnabled() == target.isStencilEnabled();
        }

        @Override
        public void close() {
            // The null checks allow close() to run from a constructor that failed partway.
            if (terrain != null) {
                terrain.m_83930_();
            }
            if (entities != null) {
                entities.m_83930_();
            }
            if (scene != null) {
                scene.m_83930_();
            }
        }
    }

    /**
     * A snapshot of RenderSystem and raw GL state is taken on construction and restored on close.
     * It is used in try-with-resources around each window draw, so the state comes back even when
     * drawing throws.
     */
    private static final class WindowDrawState implements AutoCloseable {
        private final RVP_BlendModeState blendMode = RVP_BlendModeState.capture();
        private final ShaderInstance shader = RenderSystem.getShader();
        private final int[] shaderTextures = {
                RenderSystem.getShaderTexture(0), RenderSystem.getShaderTexture(1),
                RenderSystem.getShaderTexture(2), RenderSystem.getShaderTexture(3)
        };
        private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        private final int vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        private final int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        private final int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        private final boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        private final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        private final int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        private final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        private final int sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        private final int destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        private final int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        private final int destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        private final int equationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        private final int equationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        private final int[] viewport = new int[4];
        private final boolean[] colorMask = new boolean[4];

        WindowDrawState() {
            // glGetBooleanv writes one byte per channel, so the color mask is read through a
            // 4-byte stack buffer.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
                ByteBuffer mask = stack.malloc(4);
                GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
                for (int i = 0; i < colorMask.length; i++) {
                    colorMask[i] = mask.get(i) != 0;
                }
            }
        }

        @Override
        public void close() {
            // Framebuffers are restored first, then the viewport, shader and texture slots, then
            // vertex and program bindings, then the fixed-function switches, with blend last.
            RVP_GlStateSync.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            RVP_GlStateSync.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            RenderSystem.setShader(() -> shader);
            for (int slot = 0; slot < shaderTextures.length; slot++) {
                RenderSystem.setShaderTexture(slot, shaderTextures[slot]);
            }
            RVP_GlStateSync.activeTexture(activeTexture);
            BufferUploader.m_231208_();
            GlStateManager._glBindVertexArray(vertexArray);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
            RVP_GlStateSync.useProgram(program);
            RVP_GlStateSync.depthTest(depthTest);
            RVP_GlStateSync.depthMask(depthMask);
            RVP_GlStateSync.depthFunction(depthFunction);
            RVP_GlStateSync.cull(cull);
            RVP_GlStateSync.scissor(scissor);
            RVP_GlStateSync.colorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
            RVP_GlStateSync.restoreBlend(blend, sourceRgb, destinationRgb,
                    sourceAlpha, destinationAlpha, equationRgb, equationAlpha);
            // After the raw blend factors and equations are back, RVP_BlendModeState restores the
            // mode it captured.
            blendMode.restore();
        }
    }
}
