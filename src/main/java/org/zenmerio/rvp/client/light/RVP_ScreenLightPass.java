/*
 * Draws screen-space lighting over the finished client world each frame: it gathers visible
 * dynamic lights, rocket plumes, rocket trails and a vehicle explosion preview, then composites
 * them onto the main image. beginFrame resets the per-frame state. capture runs at the
 * AFTER_TRIPWIRE_BLOCKS stage to pick what is visible, copy the matrices and grab near and
 * optional distant depth. render runs at AFTER_LEVEL to copy scene colour, fill eight shader light
 * slots and composite either directly or through a four-level bloom chain. The two stages share
 * static fields, and frameLevel is the hand-off: capture sets it only on success and render
 * consumes it.
 */
package org.zenmerio.rvp.client.light;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.compat.distanthorizons.RVP_DhProjectionMath;
import org.zenmerio.rvp.client.compat.distanthorizons.RVP_DistantHorizonsCompatBootstrap;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformance;
import org.zenmerio.rvp.client.performance.RVP_RenderPerformanceRecorder;
import org.zenmerio.rvp.client.performance.RVP_RenderStage;
import org.zenmerio.rvp.client.visual.explosion.RVP_VehicleExplosionPreview;
import org.zenmerio.rvp.config.RVP_LightingConfig;
import org.zenmerio.rvp.light.RVP_BloomParameters;
import org.zenmerio.rvp.light.RVP_LightParameters;
import org.zenmerio.rvp.light.RVP_LightRuntimeTuning;
import org.zenmerio.rvp.weapon.visual.RVP_PressureWaveGeometry;

public final class RVP_ScreenLightPass {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Owns the per-frame colour, depth, light, glow and bloom targets. capture and render both
     * bind and draw through this one instance, and every exit path of those stages ends in
     * discard.
     */
    private static final RVP_ScreenFrameResources FRAME = new RVP_ScreenFrameResources();
    /**
     * Cleared at frame start and after each render, and primed in render before light slots are
     * uploaded, so ambient samples only ever come from the current frame's level.
     */
    private static final RVP_AmbientLightSampler AMBIENT = new RVP_AmbientLightSampler();

    private static ShaderInstance lightShader;
    private static ShaderInstance bloomShader;
    /**
     * VIEW and PROJECTION are overwritten in place by capture and then read by render and by the
     * helpers the other passes call, so they hold only the current frame's matrices.
     */
    private static final Matrix4f VIEW = new Matrix4f();
    /**
     * Never changed here, so it stays the identity matrix; uploadGeometryView sends it instead of
     * VIEW when a caller asks for identity.
     */
    private static final Matrix4f IDENTITY_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();

    /**
     * These lists hold only the current frame's content: capture fills them and render's finally
     * block resets them to empty.
     */
    private static List<RVP_ScreenLight> lights = List.of();
    private static List<RVP_RocketPlume> plumes = List.of();
    private static List<RVP_RocketTrailSegment> trails = List.of();
    private static RVP_VehicleExplosionPreview.Frame explosion;
    /**
     * Seconds of animation time for the plume shaders, built in capture from the masked level time
     * plus the partial tick.
     */
    private static float plumeTime;
    /**
     * Camera world position from the last successful capture; viewPosition subtracts it from every
     * world point.
     */
    private static Vec3 camera = Vec3.f_82478_;
    /**
     * Set by capture only after depth was captured; render nulls it on entry, so each capture is
     * composited at most once and only in the same level.
     */
    private static ClientLevel frameLevel;
    /**
     * System.nanoTime of the last logged diagnostic; zero means nothing has been logged yet.
     */
    private static long lastDiagnostic;
    /**
     * Set to false when the bloom targets fail to allocate and back to true only by
     * registerShaders, so after one failure bloom stays off until shaders reload.
     */
    private static boolean bloomAvailable = true;

    /**
     * Derived from PROJECTION in capture; a frame whose projection yields no analysis is skipped,
     * so uploadScene can read it without a null check.
     */
    private static RVP_DhProjectionMath.ProjectionAnalysis nearAnalysis;
    /**
     * The distant-renderer depth snapshot and its projection analysis are either both usable or
     * both null; capture clears both whenever either one fails.
     */
    private static RVP_LightDepthFrame.Snapshot distant;
    private static RVP_DhProjectionMath.ProjectionAnalysis distantAnalysis;
    /**
     * Human-readable status returned by frameStatus, updated at the end of capture and by clear.
     */
    private static String lastFrameStatus = "尚未绘制活动光源";

    private RVP_ScreenLightPass() {
    }

    /**
     * Clears everything left from the previous frame before any stage event runs, and starts the
     * plume, trail and depth managers on the current level, passing a time of 0 when there is no
     * level.
     */
    public static void beginFrame() {
        AMBIENT.clear();
        lights = List.of();
        frameLevel = null;
        distant = null;
        distantAnalysis = null;
        plumes = List.of();
        trails = List.of();
        explosion = null;
        Minecraft minecraft = Minecraft.m_91087_();
        RVP_VehicleExplosionPreview.INSTANCE.active(minecraft.f_91073_);
        RVP_RocketPlumeManager.INSTANCE.beginWorld(minecraft.f_91073_,
                minecraft.f_91073_ == null ? 0 : minecraft.f_91073_.m_46467_());
        RVP_RocketTrailManager.INSTANCE.beginWorld(minecraft.f_91073_,
                minecraft.f_91073_ == null ? 0 : minecraft.f_91073_.m_46467_());
        RVP_SmokeLightPass.beginFrame(); RVP_LightOcclusionPass.beginFrame(); RVP_LightGeometryPass.beginFrame();
        // Submitted-light status is reset here rather than in render, so it stays readable between
        // render and the next frame.
        lastSubmittedLights = List.of();
        FRAME.discard();
        RVP_LightDepthFrame.INSTANCE.beginFrame(Minecraft.m_91087_().f_91073_);
    }

    /**
     * Publishes a depth texture and its matrices from the distant renderer for the current level.
     * It is ignored during a shader shadow pass so shadow depth is never taken for the camera's
     * view, and ignored when this frame has nothing to draw.
     */
    public static void acceptDistantDepth(int depthTexture, Matrix4f projection, Matrix4f view) {
        if (!hasVisualInputs() || RVP_LightingCompatibility.shadowPass()) {
            return;
        }
        RVP_LightDepthFrame.INSTANCE.publish(Minecraft.m_91087_().f_91073_, depthTexture, projection, view);
    }

    /**
     * Tells the depth frame that the distant renderer drew for this level, under the same guards
     * as acceptDistantDepth.
     */
    public static void markDistantRendered() {
        if (hasVisualInputs() && !RVP_LightingCompatibility.shadowPass()) {
            RVP_LightDepthFrame.INSTANCE.markRendered(Minecraft.m_91087_().f_91073_);
        }
    }

    public static String frameStatus() {
        return lastFrameStatus;
    }
    /**
     * Formats the last submitted list as a count followed by type@position entries; it reflects
     * the most recent successful capture.
     */
    static String submittedLightsStatus() {
        return "实际提交 " + lastSubmittedLights.size() + " 盏：" + lastSubmittedLights.stream()
                .map(light -> light.type() + "@" + light.position())
                .collect(Collectors.joining("；"));
    }
    /**
     * Rebuilds all screen-light shaders on resource reload. clear runs first so no state or GPU
     * resource tied to the old shaders survives. Each registration sits in its own try, so one
     * failing shader only disables its own feature. A null lightShader later makes capture and
     * render skip the whole pass.
     */
    public static void registerShaders(RegisterShadersEvent event) {
        lightShader = null;
        bloomShader = null;
        bloomAvailable = true;
        clear();
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            RVP_MOD.modLocation("screen_light_occlusion"), DefaultVertexFormat.f_85814_),
                    shader -> lightShader = shader);
        } catch (Exception exception) {
            LOGGER.warn("RVP 屏幕光程序加载失败，已关闭屏幕光，保留现有爆炸和尾焰", exception);
        }
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            RVP_MOD.modLocation("screen_light_bloom_multiscale"), DefaultVertexFormat.f_85814_),
                    shader -> bloomShader = shader);
        } catch (Exception exception) {
            LOGGER.warn("RVP 光晕程序加载失败，回退基础屏幕光", exception);
        }
        try {
            RVP_RocketPlumePass.register(event);
        } catch (Exception exception) {
            LOGGER.warn("RVP 程序喷焰加载失败，请检查 rocket_plume_ranges 资源", exception);
        }
        try {
            RVP_SmokeLightPass.register(event);
        } catch (Exception exception) {
            LOGGER.warn("RVP 烟雾受光程序加载失败", exception);
        }
        try {
            RVP_RocketTrailPass.register(event);
        } catch (Exception exception) {
            LOGGER.warn("RVP 体积尾烟加载失败，请检查 rocket_trail_volume 资源", exception);
        }
        try {
            RVP_VehicleExplosionPass.register(event);
        } catch (Exception exception) {
            LOGGER.warn("RVP 程序大爆炸加载失败，请检查 vehicle_explosion 资源", exception);
        }
    }

    /**
     * True if anything this pass can draw is active: a plume, a trail, an explosion preview (only
     * counted when its pass loaded), or light work. Both stages and the distant-depth hooks use it
     * as an early exit.
     */
    private static boolean hasVisualInputs() {
        return RVP_RocketPlumeManager.INSTANCE.hasActive()
                || RVP_RocketTrailManager.INSTANCE.hasActive()
                || (RVP_VehicleExplosionPass.available()
                && RVP_VehicleExplosionPreview.INSTANCE.active(Minecraft.m_91087_().f_91073_))
                || hasLightWork();
    }

    /**
     * Light work needs a positive light budget, screen lighting on, and at least one light tracked
     * by the manager.
     */
    private static boolean hasLightWork() {
        return RVP_LightingConfig.maxLights() > 0
                && RVP_LightingConfig.screenEnabled()
                && RVP_ScreenLightManager.INSTANCE.hasActiveLights();
    }

    /**
     * Snapshot of the lights submitted by the last capture; unlike lights, render does not clear
     * it.
     */
    private static List<RVP_ScreenLight> lastSubmittedLights = List.of();
    /**
     * Runs for every stage so the smoke pass sees each one, but does its work only at
     * AFTER_TRIPWIRE_BLOCKS. Every early return leaves frameLevel null, which makes the later
     * render call skip the frame.
     */
    public static void capture(RenderLevelStageEvent event) {
        RVP_SmokeLightPass.worldStage(event.getStage());
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS) {
            return;
        }
        try (RVP_RenderPerformanceRecorder.Scope performance =
                RVP_RenderPerformance.cpu(RVP_RenderStage.SCREEN_PREPARE)) {
            // Resets the frame's content first so an early return below cannot leave lists from an
            // earlier capture for render to draw.
            lights = List.of();
            plumes = List.of();
            frameLevel = null;
            trails = List.of();
            explosion = null;
            FRAME.discard();
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91073_ == null || lightShader == null) {
                RVP_SkyScatterTrace.skip(minecraft.f_91073_ == null ? "客户端世界为空" : "屏幕光着色器未加载（资源重载失败）");
                return;
            }
            // The explosion time is the level time plus the partial tick divided by 20; for
            // example 400 plus 0.5 gives 20.025.
            if (RVP_VehicleExplosionPass.available()) explosion = RVP_VehicleExplosionPreview.INSTANCE.sample(
                    minecraft.f_91073_, (minecraft.f_91073_.m_46467_() + event.getPartialTick()) / 20.0D);
            // Must run before hasVisualInputs, which asks this manager whether it has active
            // lights.
            RVP_ScreenLightManager.INSTANCE.beginWorld(minecraft.f_91073_,
                    minecraft.f_91073_.m_46467_());
            if (!hasVisualInputs()) {
                RVP_SkyScatterTrace.skip("没有任何视觉输入（screenLight=" + RVP_LightingConfig.screenEnabled()
                        + "，总强度=" + RVP_LightingConfig.intensity() + "，跟踪条目=" + RVP_ScreenLightManager.INSTANCE.size() + "）");
                return;
            }
            String lightingIssue = RVP_LightingCompatibility.disabledReason();
            if (!lightingIssue.isEmpty()) {
                RVP_SkyScatterTrace.skip(lightingIssue);
                diagnostic(lightingIssue, null);
                return;
            }
            // Both matrices are copied, then the compatibility layer may adjust them. Validity is
            // checked only after that, because the adjusted matrices are what the shaders get.
            VIEW.set(event.getPoseStack().m_85850_().m_252922_());
            PROJECTION.set(event.getProjectionMatrix());
            RVP_LightingCompatibility.sceneMatrices(VIEW, PROJECTION);
            if (!validMatrix(VIEW) || !validMatrix(PROJECTION)) {
                RVP_SkyScatterTrace.skip("世界矩阵无效");
                diagnostic("世界矩阵无效，跳过本帧", null);
                return;
            }
            nearAnalysis = RVP_DhProjectionMath.analyzeFromProjection(PROJECTION).orElse(null);
            if (nearAnalysis == null) {
                RVP_SkyScatterTrace.skip("近景投影端点无效");
                diagnostic("近景投影端点无效，跳过本帧", null);
                return;
            }
            camera = event.getCamera().m_90583_();
            // An explosion whose screen bounds come back null is dropped here so render does not
            // draw it.
            if (explosion != null && RVP_VehicleExplosionPass.bounds(
                    explosion, VIEW, PROJECTION, camera) == null) explosion = null;
            // A total intensity of zero or less gives no lights, though plumes, trails and the
            // explosion are still collected. A light passes if it has an enabled channel, is
            // accepted by the debug filter, and either has sky scatter above 0.001 or its
            // view-space sphere has screen bounds. Sky lights therefore survive even when their
            // sphere is off screen. Dropped lights are reported only while tracing is on.
            List<RVP_ScreenLight> candidates = RVP_LightingConfig.intensity() <= 0.0F? List.of() : RVP_ScreenLightManager.INSTANCE.collectVisible(
                    camera, event.getPartialTick(),
                    RVP_LightingConfig.maxDistance(),
                    RVP_ScreenLightDebugCommands.limitForDiagnostics(
                            RVP_LightingConfig.maxLights()),
                    light -> hasEnabledChannel(light) && RVP_ScreenLightDebugCommands
                            .acceptsForDiagnostics(light) && (skyEnabled()
                                    && light.skyIntensity() > 0.001F
                                    || RVP_PressureWaveGeometry.screenBounds(
                                            PROJECTION,
                                            viewPosition(light.position()).x,
                                            viewPosition(light.position()).y,
                                            viewPosition(light.position()).z,
                                            light.visibleRadius()) != null),
                    RVP_SkyScatterTrace.enabled() ? RVP_SkyScatterTrace::dropped : null);
            // Both fields share one list; the submitted snapshot keeps it after render resets
            // lights.
            lights = candidates;
            lastSubmittedLights = lights;
            if (RVP_RocketPlumePass.available()) {
                plumes = RVP_RocketPlumeManager.INSTANCE.collect(camera, event.getPartialTick(),
                        plume -> RVP_RocketPlumePass.bounds(plume, VIEW, PROJECTION, camera,
                                minecraft.m_91385_().f_83916_) != null);
            }
            if (RVP_RocketTrailPass.available()) trails = RVP_RocketTrailManager.INSTANCE.collect(
                    camera, event.getPartialTick(), segment -> RVP_RocketTrailPass.bounds(
                            segment, VIEW, PROJECTION, camera) != null);
            // Nothing survived the sampling and budget, so no depth is grabbed and render skips
            // the frame.
            if (lights.isEmpty() && plumes.isEmpty() && trails.isEmpty()
                    && explosion == null) {
                RVP_SkyScatterTrace.skip("采样与预算后没有任何可绘制内容");
                return;
            }
            // Masking keeps the tick count in 0 to 65535 so the float stays precise, at the cost
            // of a jump back to zero on wrap. For example a level time of 70000 masks to 4464, and
            // with a partial tick of 0.5 this gives 4464.5 / 20 = 223.225.
            plumeTime = ((minecraft.f_91073_.m_46467_() & 0xFFFFL)
                    + event.getPartialTick()) / 20.0F;
            try {
                // Near depth is required. Without it the lights are dropped, frameLevel stays
                // null, and render skips the frame.
                if (!FRAME.captureDepth()) {
                    lights = List.of();
                    lastFrameStatus = "近景深度暂不可用";
                    RVP_SkyScatterTrace.skip("近景深度暂不可用");
                    diagnostic(lastFrameStatus, null);
                    return;
                }
                // Distant depth is optional: a missing snapshot, an unusable projection, a failed
                // copy or an exception all fall back to near-only lighting without ending the
                // frame.
                distant = RVP_LightingCompatibility.distant(minecraft.f_91073_, VIEW);
                distantAnalysis = distant == null? null : RVP_DhProjectionMath
                        .analyzeFromProjection(distant.projection()).orElse(null);
                try {
                    if (distantAnalysis == null || !FRAME.captureDistantDepth(distant.texture())) {
                        distant = null;
                        distantAnalysis = null;
                    }
                } catch (RuntimeException exception) {
                    distant = null;
                    distantAnalysis = null;
                    diagnostic("本帧 DH 深度读取失败，近景光继续", exception);
                }
                // Set only after near depth succeeded; this is the signal that lets render go
                // ahead.
                frameLevel = minecraft.f_91073_;
                lastFrameStatus = (RVP_LightingCompatibility.shadersActive()
                        ? "光影最终画面" : "原版最终画面") + "；近景深度已捕获；"
                        + (distant != null? "DH 深度已捕获"
                        : RVP_DistantHorizonsCompatBootstrap.isDhRenderingEnabled()
                        ? "DH 本帧没有可用深度，近景光继续" : "DH 未绘制");
            } catch (RuntimeException exception) {
                // Any other failure while saving depth drops the lights. frameLevel stays null, so
                // render skips the frame.
                lights = List.of();
                diagnostic("保存场景深度失败，跳过本帧", exception);
            }
        }
    }

    /**
     * Composites the content chosen by capture at AFTER_LEVEL. It needs a frameLevel matching the
     * current level, something to draw and a loaded light shader. Whatever the outcome, the
     * finally block empties the frame lists, discards FRAME's frame data and clears ambient, so
     * nothing carries over to the next frame.
     */
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        ClientLevel expected = frameLevel;
        // Cleared before any check, so a later render call in the same frame finds nothing ready.
        frameLevel = null;
        boolean ready = expected != null
                && expected == Minecraft.m_91087_().f_91073_
                && (!lights.isEmpty() || !plumes.isEmpty() || !trails.isEmpty() || explosion != null)
                && lightShader != null;
        if (!ready) {
            RVP_SkyScatterTrace.skip(expected == null? "本帧没有捕获到世界画面（capture 阶段提前返回）"
                    : expected != Minecraft.m_91087_().f_91073_ ? "世界已切换，丢弃上一帧光源":
                            lightShader == null ? "屏幕光着色器未加载":
                                    "本帧没有提交任何光源");
            FRAME.discard();
            return;
        }
        // The State resource is opened with the performance scope and closed automatically on
        // every exit from this block, including the early return and exceptions.
        try (RVP_RenderPerformanceRecorder.Scope performance =
                RVP_RenderPerformance.scope(RVP_RenderStage.SCREEN_COMPOSITE); RVP_ScreenFrameResources.State state = new RVP_ScreenFrameResources.State()) {
            // Scene colour is copied here rather than in capture, because the shaders need the
            // finished world image. If the target or window changed, the frame is skipped.
            if (!FRAME.captureColor()) {
                RVP_SkyScatterTrace.skip("场景颜色复制失败（目标或窗口变化）");
                diagnostic("场景目标或窗口发生变化，跳过本帧", null);
                return;
            }
            // Ambient must be primed before uploadLights, since each slot's LightAmbient value is
            // sampled from it.
            AMBIENT.beginFrame(expected, event.getPartialTick());
            uploadLights();
            RVP_SkyScatterTrace.once("skyUniform",
                    "着色器 uniform 检查："
                            + "LightSkySpread0 " + (lightShader
                                    .m_173348_("LightSkySpread0") != null
                            ? "已声明" : "缺失（描述 JSON 未同步，天空项会静默失效）")
                            + "，LightSkyColorIntensity0 "
                            + (lightShader.m_173348_("LightSkyColorIntensity0") != null
                            ? "已声明" : "缺失（描述 JSON 未同步，天空项会静默失效）"));
            // Light geometry is prepared only if at least one light would shade surfaces: type
            // enabled, positive radius, intensity and surface weight. It is uploaded either way,
            // so the shader always gets the geometry pass's current data.
            boolean anySurface = lights.stream().anyMatch(light -> surfaceEnabled(light.type())
                    && light.radius() > 0.0F && light.intensity() > 0.0F
                    && light.surfaceWeight() > 0.0F);
            if (anySurface) {
                try (RVP_RenderPerformanceRecorder.Scope geometryPerformance =
                        RVP_RenderPerformance.cpu(RVP_RenderStage.LIGHT_GEOMETRY)) {
                    RVP_LightGeometryPass.prepare(Minecraft.m_91087_().f_91073_,
                            lights, VIEW, camera, event.getPartialTick());
                }
            }
            RVP_LightGeometryPass.upload(lightShader);
            // Bloom needs the setting, a loaded bloom shader, targets that have not failed, and
            // some halo input: a plume with positive halo radius while missile halos are on, or a
            // bloom light whose halo is enabled and whose halo radius is positive.
            boolean bloom = RVP_LightingConfig.bloomEnabled()
                    && bloomShader != null && bloomAvailable
                    && ((RVP_LightingConfig.missileHaloEnabled()
                    && plumes.stream().anyMatch(plume -> plume.haloRadius() > 0.0F))
                    || lights.stream().anyMatch(
                            light -> light.bloom() && haloEnabled(light.type())
                                    && light.haloRadius() > 0.0F));
            if (bloom) {
                try {
                    FRAME.ensureBloom();
                } catch (RuntimeException exception) {
                    // Disabling bloom here makes this frame and later ones use the direct path
                    // until registerShaders resets the flag.
                    bloomAvailable = false;
                    bloom = false;
                    diagnostic("光晕目标不可用，回退基础屏幕光", exception);
                }
            }
            RVP_SkyScatterTrace.frame(RVP_ScreenLightManager.INSTANCE.size(), lights,
                    bloom ? "光晕链":"直接合成（无光晕输入）");
            // Direct path: lights draw straight onto the main target with OutputMode 0. Emission,
            // plume halos, plumes in pass 2, smoke, trails and the explosion follow in the same
            // order as the bloom path's tail.
            if (!bloom) {
                if (!lights.isEmpty()) {
                    lightShader.m_173356_("OutputMode").m_142617_(0);
                    FRAME.bind(FRAME.mainTarget(), FRAME.width(), FRAME.height());
                    FRAME.draw(lightShader, RVP_RenderStage.LIGHT, lights.size());
                }
                renderEmission();
                RVP_RocketPlumePass.renderHalos(FRAME, plumes, VIEW, PROJECTION,
                        camera, plumeTime);
                RVP_RocketPlumePass.render(FRAME, plumes, VIEW, PROJECTION, camera, plumeTime, 2);
                RVP_SmokeLightPass.render(FRAME, event.getCamera(), event.getPartialTick());
                RVP_RocketTrailPass.render(FRAME, trails, VIEW, PROJECTION, camera);
                RVP_VehicleExplosionPass.render(FRAME, explosion, VIEW, PROJECTION, camera);
                if (!lights.isEmpty()) RVP_LightOcclusionPass.captureReport(FRAME, lightShader);
                return;
            }
            // With no lights, both targets are cleared so the blur and composite read empty input
            // instead of older content.
            if (lights.isEmpty()) {
                FRAME.clearColorTarget(FRAME.lightTarget(), FRAME.width(), FRAME.height());
                FRAME.clearColorTarget(FRAME.glowTarget(), FRAME.width(), FRAME.height());
            } else {
                // OutputMode 1 writes surface light into the light target, drawn only when some
                // light has surface work. OutputMode 3 always writes the glow that seeds the bloom
                // chain.
                if (anySurface) {
                    lightShader.m_173356_("OutputMode").m_142617_(1);
                    FRAME.bind(FRAME.lightTarget(), FRAME.width(), FRAME.height());
                    FRAME.draw(lightShader, RVP_RenderStage.LIGHT, lights.size());
                } else FRAME.clearColorTarget(FRAME.lightTarget(), FRAME.width(), FRAME.height());
                lightShader.m_173356_("OutputMode").m_142617_(3);
                FRAME.bind(FRAME.glowTarget(), FRAME.width(), FRAME.height());
                FRAME.draw(lightShader, RVP_RenderStage.LIGHT, lights.size());
            }
            // Plume pass 1 runs after the glow target is filled and before the blur.
            RVP_RocketPlumePass.render(FRAME, plumes, VIEW, PROJECTION, camera, plumeTime, 1);
            // Without plumes the blur radius is doubled. For example a tuned blurScale of 1.5
            // gives 3.0 with no plumes and 1.5 with them.
            float radiusScale = (plumes.isEmpty() ? 2.0F : 1.0F)
                    * RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.bloom,
                            RVP_LightRuntimeTuning.Parameter.blurScale);
            renderBloom(radiusScale);
            // Mode 2 merges the light target, scene colour and the finest bloom level onto the
            // main target. bloom(0, 1) is where the last upsample step of renderBloom writes.
            bloomShader.m_173350_("InputTexture", FRAME.light());
            bloomShader.m_173350_("SceneColor", FRAME.color());
            bloomShader.m_173350_("BloomTexture", FRAME.bloom(0, 1));
            bloomShader.m_173356_("Mode").m_142617_(2);
            FRAME.bind(FRAME.mainTarget(), FRAME.width(), FRAME.height());
            FRAME.draw(bloomShader, RVP_RenderStage.BLOOM_COMPOSITE);
            renderEmission();
            RVP_RocketPlumePass.renderHalos(FRAME, plumes, VIEW, PROJECTION,
                    camera, plumeTime);
            RVP_RocketPlumePass.render(FRAME, plumes, VIEW, PROJECTION, camera, plumeTime, 2);
            RVP_SmokeLightPass.render(FRAME, event.getCamera(), event.getPartialTick());
            RVP_RocketTrailPass.render(FRAME, trails, VIEW, PROJECTION, camera);
            RVP_VehicleExplosionPass.render(FRAME, explosion, VIEW, PROJECTION, camera);
            if (!lights.isEmpty()) RVP_LightOcclusionPass.captureReport(FRAME, lightShader);
        } catch (RuntimeException exception) {
            // A failure here is logged at most once per ten seconds and leaves the world image as
            // it was; the finally block still resets state.
            diagnostic("灯光合成失败，保留世界画面", exception);
        } finally {
            lights = List.of();
            plumes = List.of();
            trails = List.of();
            FRAME.discard();
            explosion = null;
            AMBIENT.clear();
        }
    }

    /**
     * Fills the shared scene uniforms, then the occlusion inputs, the light count, world up in
     * view space, and the per-light slots.
     */
    private static void uploadLights() {
        uploadScene(lightShader);
        RVP_LightOcclusionPass.upload(lightShader, FRAME.depth());
        lightShader.m_173356_("LightCount").m_142617_(lights.size());
        // World up is turned by the view rotation and renormalised so the shader can compare
        // directions in view space.
        Vector3f upView = new Vector3f(
                VIEW.transformDirection(new Vector3f(0.0F, 1.0F, 0.0F))).normalize();
        lightShader.m_173356_("WorldUpView").m_5889_(upView.x, upView.y, upView.z);
        uploadLightSlots();
    }

    /**
     * Uploads the uniforms that light, smoke and other passes share. It relies on nearAnalysis
     * being set, which capture guarantees before it marks a frame ready.
     */
    static void uploadScene(ShaderInstance shader) {
        shader.m_173356_("AmbientSettings").m_5805_(
                RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.global,
                        RVP_LightRuntimeTuning.Parameter.ambientEnabled),
                RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.global,
                        RVP_LightRuntimeTuning.Parameter.ambientWorldWeight),
                RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.global,
                        RVP_LightRuntimeTuning.Parameter.ambientMinStrength),
                RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.global,
                        RVP_LightRuntimeTuning.Parameter.ambientCurve));
        shader.m_173350_("SceneColor", FRAME.color());
        shader.m_173350_("SceneDepth", FRAME.depth());
        // Without distant depth the near depth is bound in its place, so the sampler always has a
        // texture; HasDistantDepth = 0 tells the shader to ignore it.
        shader.m_173350_("DistantDepth",
                distant == null ? FRAME.depth() : FRAME.distantDepth());
        shader.m_173356_("InverseProjection").m_5679_(
                nearAnalysis.inverseProjection());
        shader.m_173356_("Projection").m_5679_(PROJECTION);
        shader.m_173356_("NearEmptyDepth").m_5985_(nearAnalysis.emptyDepth());
        shader.m_173356_("HandDepthLimit").m_5985_(
                RVP_LightingCompatibility.handDepthLimit());
        shader.m_173356_("HasDistantDepth").m_142617_(distant == null ? 0 : 1);
        shader.m_173356_("DistantEmptyDepth").m_5985_(
                distantAnalysis == null ? 1.0F : distantAnalysis.emptyDepth());
        shader.m_173356_("DistantProjection").m_5679_(
                distant == null ? PROJECTION : distant.projection());
        shader.m_173356_("InverseDistantProjection").m_5679_(
                distantAnalysis == null
                        ? nearAnalysis.inverseProjection()
                        : distantAnalysis.inverseProjection());
        // DistantToView is VIEW times the inverse of the distant view matrix, mapping distant view
        // space into near view space; ViewToDistant is its inverse. With no distant snapshot both
        // are identity.
        Matrix4f distantToView = distant == null
                ? new Matrix4f() : new Matrix4f(VIEW).mul(distant.view().invert());
        shader.m_173356_("DistantToView").m_5679_(distantToView);
        shader.m_173356_("ViewToDistant").m_5679_(new Matrix4f(distantToView).invert());
        shader.m_173356_("ScreenSize").m_7971_(FRAME.width(), FRAME.height());
        uploadGeometryView(shader, false);
    }

    static void uploadGeometryView(ShaderInstance shader, boolean identity) {
        shader.m_173356_("SmokeView").m_5679_(identity ? IDENTITY_VIEW : VIEW);
    }

    static List<RVP_ScreenLight> currentLights() { return lights; }
    static float ambientBrightness(Vec3 location) { return AMBIENT.sample(location); }

    /**
     * The shader has a fixed eight slots. Unused slots get -1 ambient and zeroed vectors so values
     * left from an earlier frame cannot show through. For example three lights fill slots 0 to 2
     * and clear slots 3 to 7.
     */
    private static void uploadLightSlots() {
        for (int index = 0; index < 8; index++) {
            if (index >= lights.size()) {
                lightShader.m_173356_("LightAmbient" + index).m_5985_(-1.0F);
                lightShader.m_173356_("LightHemisphereAxis" + index).m_5805_(0, 0, 0, 0);
                lightShader.m_173356_("LightPositionRadius" + index).m_5805_(0, 0, 0, 0);
                lightShader.m_173356_("LightColorIntensity" + index).m_5805_(0, 0, 0, 0);
                lightShader.m_173356_("LightHaloColorIntensity" + index)
                        .m_5805_(0, 0, 0, 0);
                lightShader.m_173356_("LightShape" + index).m_5805_(0, 0, 0, 0);
                lightShader.m_173356_("LightEmission" + index).m_5805_(0, 0, 0, 0);
                lightShader.m_173356_("LightSkyColorIntensity" + index)
                        .m_5805_(0, 0, 0, 0);
                lightShader.m_173356_("LightSkySpread" + index).m_5985_(0.0F);
                continue;
            }
            RVP_ScreenLight light = lights.get(index);
            lightShader.m_173356_("LightAmbient" + index)
                    .m_5985_(ambientBrightness(light.position()));
            // A hemisphere axis is sent as a view-space unit vector with w = 1; a null axis
            // becomes all zeros, w included.
            if (light.hemisphereAxis() == null) {
                lightShader.m_173356_("LightHemisphereAxis" + index).m_5805_(0, 0, 0, 0);
            } else {
                Vec3 axis = light.hemisphereAxis();
                Vector3f view = VIEW.transformDirection(
                        new Vector3f((float) axis.f_82479_, (float) axis.f_82480_,
                                (float) axis.f_82481_)).normalize();
                lightShader.m_173356_("LightHemisphereAxis" + index)
                        .m_5805_(view.x, view.y, view.z, 1.0F);
            }
            Vector3f position = viewPosition(light.position());
            lightShader.m_173356_("LightPositionRadius" + index)
                    .m_5805_(position.x, position.y, position.z, light.radius());
            boolean surface = surfaceEnabled(light.type());
            boolean halo = haloEnabled(light.type());
            // Each channel's intensity is multiplied by the global intensity setting and forced to
            // 0 when that channel's type toggle is off, so the shader needs no config of its own.
            lightShader.m_173356_("LightColorIntensity" + index).m_5805_(
                    light.red(), light.green(), light.blue(),
                    surface ? light.intensity() * RVP_LightingConfig.intensity() : 0.0F);
            lightShader.m_173356_("LightHaloColorIntensity" + index).m_5805_(
                    light.red(), light.green(), light.blue(),
                    halo ? light.haloIntensity() * RVP_LightingConfig.intensity() : 0.0F);
            // Packed as surface weight, volumetric strength, bloom flag and halo radius. Rocket
            // engines always send halo radius 0 even with halos on.
            lightShader.m_173356_("LightShape" + index).m_5805_(
                    surface ? light.surfaceWeight() : 0.0F,
                    RVP_LightingConfig.volumetricEnabled()? light.volumetricStrength() : 0.0F,
                    light.bloom() ? 1.0F : 0.0F,
                    halo ? isRocketEngine(light) ? 0.0F : light.haloRadius() : 0.0F);
            RVP_LightParameters.EngineEmission emission = coreEnabled(light.type())? light.emission() : null;
            if (emission == null && coreEnabled(light.type())) {}
            // Emission is null when the core toggle is off or the light has none; both give zeroed
            // emission.
            if (emission == null) {
                lightShader.m_173356_("LightEmission" + index).m_5805_(0, 0, 0, 0);
            } else {
                lightShader.m_173356_("LightEmission" + index).m_5805_(
                        emission.coreRadius(), emission.haloRadius(),
                        emission.coreIntensity() * RVP_LightingConfig.intensity(),
                        emission.haloIntensity() * RVP_LightingConfig.intensity());
            }
            lightShader.m_173356_("LightSkyColorIntensity" + index).m_5805_(
                    light.red(), light.green(), light.blue(),
                    skyEnabled()
                            ? light.skyIntensity() * RVP_LightingConfig.intensity() : 0.0F);
            lightShader.m_173356_("LightSkySpread" + index).m_5985_(light.skySpread());
        }
    }

    /**
     * OutputMode 2 draws engine cores and their halos onto the main target, and only when some
     * light has emission above 0.001.
     */
    private static void renderEmission() {
        if (!hasEmission()) {
            return;
        }
        lightShader.m_173356_("OutputMode").m_142617_(2);
        FRAME.bind(FRAME.mainTarget(), FRAME.width(), FRAME.height());
        FRAME.drawEmission(lightShader, RVP_RenderStage.EMISSION);
    }

    /**
     * Uses the same test as the emission clause in hasEnabledChannel.
     */
    private static boolean hasEmission() {
        for (RVP_ScreenLight light : lights) {
            if (coreEnabled(light.type()) && light.emission() != null
                    && (light.emission().coreIntensity() > 0.001F
                    || light.emission().haloIntensity() > 0.001F)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Surface shading per type: muzzle, engine and explosion follow their own settings, lasers and
     * jammers are always on, and all are off when screen lighting is off.
     */
    private static boolean surfaceEnabled(RVP_LightSourceType type) {
        if (!RVP_LightingConfig.screenEnabled()) {
            return false;
        }
        return switch (type) {
            case MUZZLE -> RVP_LightingConfig.muzzleLightEnabled();
            case ROCKET_ENGINE -> RVP_LightingConfig.engineLightEnabled();
            case EXPLOSION -> RVP_LightingConfig.explosionLightEnabled();
            case LASER, EO_JAMMER -> true;
        };
    }

    /**
     * Halo is on for all types except explosions and rocket engines, which each need their own
     * halo setting.
     */
    private static boolean haloEnabled(RVP_LightSourceType type) {
        if (!RVP_LightingConfig.screenEnabled()) {
            return false;
        }
        return (type != RVP_LightSourceType.EXPLOSION || RVP_LightingConfig.explosionHaloEnabled())
                && (type != RVP_LightSourceType.ROCKET_ENGINE || RVP_LightingConfig.missileHaloEnabled());
    }

    /**
     * Only explosions have a separate core setting; other types have core emission whenever screen
     * lighting is on.
     */
    private static boolean coreEnabled(RVP_LightSourceType type) {
        if (!RVP_LightingConfig.screenEnabled()) {
            return false;
        }
        return type != RVP_LightSourceType.EXPLOSION || RVP_LightingConfig.explosionCoreEnabled();
    }

    private static boolean isRocketEngine(RVP_ScreenLight light) {
        return light.type() == RVP_LightSourceType.ROCKET_ENGINE;
    }

    private static boolean skyEnabled() {
        return RVP_LightingConfig.screenEnabled() && RVP_LightingConfig.skyScatterEnabled();
    }

    /**
     * A light counts if any one channel is both enabled and above 0.001: surface, halo, core
     * emission or sky. capture uses this to drop lights that would draw nothing.
     */
    private static boolean hasEnabledChannel(RVP_ScreenLight light) {
        if (surfaceEnabled(light.type()) && light.intensity() > 0.001F) {
            return true;
        }
        if (haloEnabled(light.type()) && light.haloIntensity() > 0.001F) {
            return true;
        }
        if (coreEnabled(light.type()) && light.emission() != null
                && (light.emission().coreIntensity() > 0.001F
                || light.emission().haloIntensity() > 0.001F)) {
            return true;
        }
        return skyEnabled() && light.skyIntensity() > 0.001F;
    }

    /**
     * Downsample pass per level: mode 0 reads the glow for level 0 and mode 3 reads the previous
     * level's slot 0 for later levels. A horizontal blur then goes from slot 0 to slot 1 and a
     * vertical blur back to slot 0, so slot 0 ends with the blurred level. The step is radiusScale
     * divided by that level's width or height; for example radiusScale 2 on a 480-pixel-wide level
     * gives dx of about 0.00417.
     */
    private static void renderBloom(float radiusScale) {
        for (int layer = 0; layer < 4; layer++) {
            bloomPass(layer == 0 ? 0 : 3,
                    layer == 0 ? FRAME.glow() : FRAME.bloom(layer - 1, 0),
                    FRAME.color(), layer, 0, 0.0F, 0.0F, 0.0F, 0.0F);
            bloomPass(1, FRAME.bloom(layer, 0), FRAME.color(), layer, 1,
                    radiusScale / FRAME.bloomWidth(layer), 0.0F, 0.0F, 0.0F);
            bloomPass(1, FRAME.bloom(layer, 1), FRAME.color(), layer, 0, 0.0F,
                    radiusScale / FRAME.bloomHeight(layer), 0.0F, 0.0F);
        }
        float nearWeight = RVP_LightRuntimeTuning.get(
                RVP_LightRuntimeTuning.Group.bloom,
                RVP_LightRuntimeTuning.Parameter.nearStrength);
        float farWeight = RVP_LightRuntimeTuning.get(
                RVP_LightRuntimeTuning.Group.bloom,
                RVP_LightRuntimeTuning.Parameter.farStrength);
        // Upsample from coarsest to finest with mode 4: each level's blurred slot 0 is mixed with
        // the next coarser level's slot 1 at weight 1 and written to its own slot 1. Level 3 has
        // nothing coarser, so scene colour is bound at weight 0. The weight per level comes from
        // the near and far strengths.
        for (int layer = 3; layer >= 0; layer--) {
            boolean hasCoarser = layer + 1 < 4;
            bloomPass(4, FRAME.bloom(layer, 0),
                    hasCoarser ? FRAME.bloom(layer + 1, 1) : FRAME.color(),
                    layer, 1, 0.0F, 0.0F,
                    RVP_BloomParameters.weight(layer, nearWeight, farWeight),
                    hasCoarser ? 1.0F : 0.0F);
        }
    }

    /**
     * Binds the three textures and the mode, direction and weight uniforms, then draws into the
     * given level and slot at that level's size. SceneColor is always bound even when a mode may
     * not read it.
     */
    private static void bloomPass(int mode, int input, int coarser, int level,
            int slot, float dx, float dy, float weight, float coarserWeight) {
        bloomShader.m_173350_("InputTexture", input);
        bloomShader.m_173350_("SceneColor", FRAME.color());
        bloomShader.m_173350_("BloomTexture", coarser);
        bloomShader.m_173356_("Mode").m_142617_(mode);
        bloomShader.m_173356_("Direction").m_7971_(dx, dy);
        bloomShader.m_173356_("LayerWeights").m_7971_(weight, coarserWeight);
        FRAME.bind(FRAME.bloomTarget(level, slot),
                FRAME.bloomWidth(level), FRAME.bloomHeight(level));
        FRAME.draw(bloomShader, RVP_RenderStage.BLOOM);
    }

    /**
     * Subtracts the camera in double before casting to float so large coordinates keep their
     * precision. For example x = 1000000.3 with the camera at 1000000.0 gives 0.3, while casting
     * 1000000.3 straight to float would give 1000000.3125.
     */
    static Vector3f viewPosition(Vec3 world) {
        return VIEW.transformPosition(new Vector3f(
                (float) (world.f_82479_ - camera.f_82479_),
                (float) (world.f_82480_ - camera.f_82480_),
                (float) (world.f_82481_ - camera.f_82481_)));
    }

    /**
     * Rejects a matrix with any non-finite entry, or one whose determinant is non-finite or at
     * most 1e-9 in size, because such a matrix cannot be safely inverted for the depth
     * reconstruction.
     */
    static boolean validMatrix(Matrix4f matrix) {
        for (float value : matrix.get(new float[16])) {
            if (!Float.isFinite(value)) {
                return false;
            }
        }
        float determinant = matrix.determinant();
        return Float.isFinite(determinant) && Math.abs(determinant) > 1.0E-9F;
    }

    // Logs at most one message every ten seconds.
    private static void diagnostic(String message, Throwable exception) {
        long now = System.nanoTime();
        // Messages inside the window are dropped, not queued, and the window restarts only when a
        // message is actually logged.
        if (lastDiagnostic != 0L && now - lastDiagnostic < 10_000_000_000L) {
            return;
        }
        lastDiagnostic = now;
        if (exception == null) {
            LOGGER.info("[RVP][Light] {}", message);
        } else {
            LOGGER.warn("[RVP][Light] {}", message, exception);
        }
    }

    /**
     * Resets every per-frame and analysis field and the status text, and clears the explosion
     * preview and depth frame. GPU targets are released at once on the render thread; from any
     * other thread the release is queued with recordRenderCall.
     */
    public static void clear() {
        AMBIENT.clear();
        lights = List.of();
        frameLevel = null;
        distant = null;
        distantAnalysis = null;
        nearAnalysis = null;
        lastSubmittedLights = List.of();
        plumes = List.of();
        trails = List.of();
        explosion = null;
        RVP_VehicleExplosionPreview.INSTANCE.clear();
        lastFrameStatus = "资源已清理，等待活动光源";
        RVP_LightDepthFrame.INSTANCE.clear();
        Runnable release = () -> {
            FRAME.release();
            RVP_SmokeLightPass.release();
            RVP_LightOcclusionPass.release(); RVP_LightGeometryPass.release();
        };
        if (RenderSystem.isOnRenderThread()) {
            release.run();
        } else {
            RenderSystem.recordRenderCall(release::run);
        }
    }
}
