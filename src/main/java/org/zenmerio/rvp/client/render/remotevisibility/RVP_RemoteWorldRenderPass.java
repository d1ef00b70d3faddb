/*
 * Renders remote vehicle geometry into an offscreen target and merges it back into the currently
 * bound framebuffer using depth conversion between two projections. A call to render reads the
 * bound framebuffer and viewport, copies the scene depth, and seeds the target's depth through the
 * depth-seed shader. It then copies the scene colour into the target, runs the caller's draw under
 * the pass projection, and keeps the resulting depth. Finally the composite shader writes the
 * result back into the original framebuffer. The last pass projection and viewport are kept
 * between calls and cleared by beginFrame, after any failure, and on release.
 */
package org.zenmerio.rvp.client.render.remotevisibility;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.compat.distanthorizons.RVP_DhDepthCopy;
import org.zenmerio.rvp.client.compat.distanthorizons.RVP_DhGlStateScope;
import org.zenmerio.rvp.client.compat.distanthorizons.RVP_RemoteVehicleOffscreenTarget;
import org.zenmerio.rvp.client.render.RVP_GlStateSync;

public final class RVP_RemoteWorldRenderPass {

    /**
     * Offscreen target that receives the scene colour copy, the seeded depth and the remote draw;
     * its colour and depth textures feed the composite.
     */
    private static final RVP_RemoteVehicleOffscreenTarget TARGET = new RVP_RemoteVehicleOffscreenTarget();
    /**
     * Depth of the destination framebuffer, copied before the pass writes anything.
     */
    private static final RVP_DhDepthCopy WORLD_DEPTH = new RVP_DhDepthCopy();
    /**
     * Depth left by the most recent pass; it is used only while previousProjection is non-null.
     */
    private static final RVP_DhDepthCopy PREVIOUS_DEPTH = new RVP_DhDepthCopy();
    private static ShaderInstance depthSeedShader;
    private static ShaderInstance compositeShader;
    /**
     * Null means there is no usable earlier pass; otherwise it is a private copy of the last pass
     * projection.
     */
    private static Matrix4f previousProjection;
    private static int[] previousViewport;

    private RVP_RemoteWorldRenderPass() {}

    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        // Both shaders use the same vertex format that drawFullscreen builds its quad with, so
        // these formats must stay in step.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                RVP_MOD.modLocation("remote_depth_seed"), DefaultVertexFormat.f_85814_),
                loaded -> depthSeedShader = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                RVP_MOD.modLocation("remote_world_composite"), DefaultVertexFormat.f_85814_),
                loaded -> compositeShader = loaded);
    }

    public static void beginFrame() {
        previousProjection = null;
        previousViewport = null;
    }

    public static void render(Matrix4f worldProjection, RVP_RemoteVehicleProjection.ProjectionPlan plan,
                              Camera camera, Runnable draw) {
        // Throws unless called on the render thread.
        RenderSystem.assertOnRenderThread();
        // The plan may be adjusted using the previous pass projection, so this happens before any
        // history reset below.
        RVP_RemoteVehicleProjection.ProjectionPlan passPlan = RVP_RemoteVehicleProjection.retainFrameFarPlane(
                plan, previousProjection);
        Matrix4f passProjection = passPlan.offscreenProjection();
        // Both directions are needed: worldToPass for seeding and passToWorld for compositing;
        // either one throws IllegalArgumentException if the projections cannot be converted.
        RVP_RemoteVehicleProjection.DepthTransform worldToPass = transform(worldProjection, passProjection);
        RVP_RemoteVehicleProjection.DepthTransform passToWorld = transform(passProjection, worldProjection);
        if (depthSeedShader == null || compositeShader == null) {
            throw new IllegalStateException("RVP 普通远距 shader 尚未加载");
        }
        try (RVP_DhGlStateScope state = RVP_DhGlStateScope.capture()) {
            int destination = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            int[] viewport = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            if (viewport[2] <= 0 || viewport[3] <= 0) {
                throw new IllegalStateException("RVP 普通远距 viewport 无效");
            }
            // A viewport that differs from the previous pass, including the first pass where
            // previousViewport is null, drops the history so stale depth of another size is not
            // reused.
            if (!Arrays.equals(previousViewport, viewport)) {
                beginFrame();
            }

            RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE0);
            state.unbindSamplers();
            TARGET.ensureSize(viewport[2], viewport[3]);
            WORLD_DEPTH.ensureSize(viewport[2], viewport[3]);
            PREVIOUS_DEPTH.ensureSize(viewport[2], viewport[3]);
            // The world depth is taken before seedDepth and before the draw, so it still holds
            // only the scene's own depth.
            WORLD_DEPTH.copyFrom(destination, viewport[0], viewport[1]);
            seedDepth(passProjection, worldToPass);

            RVP_GlStateSync.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, destination);
            RVP_GlStateSync.bindTexture2D(TARGET.colorTextureId());
            // The scene colour is copied into the target so the remote draw lands on top of what
            // is already on screen; this overwrites the colour that seedDepth cleared.
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0,
                    viewport[0], viewport[1], viewport[2], viewport[3]);
            RVP_GlStateSync.bindFramebuffer(GL30.GL_FRAMEBUFFER, TARGET.framebufferId());

            try (RVP_RemoteVehicleRenderScope projection =
                         RVP_RemoteVehicleRenderScope.open(passPlan, camera)) {
                draw.run();
            }

            RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE0);
            // The target depth is saved after the draw so a later pass before beginFrame can seed
            // from it.
            PREVIOUS_DEPTH.copyFrom(TARGET.framebufferId(), 0, 0);
            composite(destination, viewport, passToWorld, worldToPass);
            previousProjection = new Matrix4f(passProjection);
            // Storing the array directly is fine because a new array is allocated on every call.
            previousViewport = viewport;
        } catch (RuntimeException | Error exception) {
            // Clearing history on any failure keeps a half-finished pass from seeding the next
            // one.
            beginFrame();
            throw exception;
        }
    }

    private static void seedDepth(Matrix4f passProjection,
                                  RVP_RemoteVehicleProjection.DepthTransform worldToPass) {
        // Colour writes are masked and depth is written unconditionally (see fullscreenState), so
        // only the depth buffer receives the seed.
        TARGET.bindAndClear();
        RVP_GlStateSync.bindFramebuffer(GL30.GL_FRAMEBUFFER, TARGET.framebufferId());
        fullscreenState();
        RVP_GlStateSync.colorMask(false, false, false, false);
        RVP_GlStateSync.blend(false);
        depthSeedShader.m_173350_("WorldDepthCopy", WORLD_DEPTH.textureId());
        depthSeedShader.m_173350_("PreviousDepthCopy", PREVIOUS_DEPTH.textureId());
        setTransform(depthSeedShader, "WorldToPass", worldToPass);
        // Without history, the previous-depth transform falls back to worldToPass and
        // HasPreviousDepth is set to 0.
        setTransform(depthSeedShader, "PreviousToPass", previousProjection == null
                ? worldToPass
                : transform(previousProjection, passProjection));
        depthSeedShader.m_173356_("HasPreviousDepth").m_142617_(previousProjection == null ? 0 : 1);
        drawFullscreen(depthSeedShader);
        // The colour mask is restored and the depth function is set to LEQUAL so the caller's draw
        // writes colour and is tested against the seeded depth.
        RVP_GlStateSync.colorMask(true, true, true, true);
        RVP_GlStateSync.depthFunction(GL11.GL_LEQUAL);
    }

    private static void composite(int destination, int[] viewport,
                                  RVP_RemoteVehicleProjection.DepthTransform passToWorld,
                                  RVP_RemoteVehicleProjection.DepthTransform worldToPass) {
        RVP_GlStateSync.bindFramebuffer(GL30.GL_FRAMEBUFFER, destination);
        // The destination viewport is set again before the full-screen draw so that it covers
        // exactly the original area.
        GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        fullscreenState();
        RVP_GlStateSync.colorMask(true, true, true, true);
        RVP_GlStateSync.blend(false);
        compositeShader.m_173350_("PassColor", TARGET.colorTextureId());
        compositeShader.m_173350_("PassDepth", TARGET.depthTextureId());
        compositeShader.m_173350_("WorldDepthCopy", WORLD_DEPTH.textureId());
        setTransform(compositeShader, "PassToWorld", passToWorld);
        setTransform(compositeShader, "WorldToPass", worldToPass);
        drawFullscreen(compositeShader);
    }

    private static void fullscreenState() {
        RVP_GlStateSync.scissor(false);
        RVP_GlStateSync.cull(false);
        // Depth testing stays on with ALWAYS because OpenGL skips depth writes when the test is
        // disabled; this lets every fragment store its depth. Scissor and culling are off so the
        // whole quad is rasterised.
        RVP_GlStateSync.depthTest(true);
        RVP_GlStateSync.depthFunction(GL11.GL_ALWAYS);
        RVP_GlStateSync.depthMask(true);
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
    }

    private static void setTransform(ShaderInstance shader, String name,
                                     RVP_RemoteVehicleProjection.DepthTransform transform) {
        // Each transform reaches the shader as two floats, scale followed by atSourceFar.
        shader.m_173356_(name).m_7971_(transform.scale(), transform.atSourceFar());
    }

    private static RVP_RemoteVehicleProjection.DepthTransform transform(Matrix4f source,
                                                                          Matrix4f target) {
        return RVP_RemoteVehicleProjection.depthTransform(source, target)
                .orElseThrow(() -> new IllegalArgumentException("RVP 普通远距投影无法换算深度"));
    }

    private static void drawFullscreen(ShaderInstance shader) {
        RenderSystem.setShader(() -> shader);
        BufferUploader.m_231208_();
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        // The four corners span -1 to 1 on both axes, the full clip-space square, at depth 0.
        builder.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, 1.0, 0.0).m_5752_();
        builder.m_5483_(-1.0, 1.0, 0.0).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * Frees all three GL targets and clears history; the next render reallocates them through
     * ensureSize.
     */
    public static void release() {
        RenderSystem.assertOnRenderThread();
        TARGET.release();
        WORLD_DEPTH.release();
        PREVIOUS_DEPTH.release();
        beginFrame();
    }
}
