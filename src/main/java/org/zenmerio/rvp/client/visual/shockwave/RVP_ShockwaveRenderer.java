/*
 * Draws expanding spherical pressure-wave distortions in the client world and passes screen-shake
 * requests on to the shake propagation code. Waves are created by spawn, aged once per tick by
 * tick, and dropped when their tuned duration runs out. All state is static and is wiped whenever
 * the client level changes. Each frame, captureFrame at the after-weather stage stores the view
 * and projection matrices and captures scene depth. Then render at the after-level stage turns
 * each live wave into camera-relative, screen-bounded layers for the volume pass, and otherwise
 * discards that depth.
 */
package org.zenmerio.rvp.client.visual.shockwave;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.visual.shake.RVP_ShockwaveShakePropagation;
import org.zenmerio.rvp.weapon.visual.RVP_PressureWaveGeometry;
import org.zenmerio.rvp.weapon.visual.RVP_ShockwaveRuntimeTuning;
import org.zenmerio.rvp.weapon.visual.api.RVP_VisualEffectEvent;

public final class RVP_ShockwaveRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation SHADER = RVP_MOD.modLocation("warp_world");
    /**
     * Reference lifetime in ticks that standardAge rescales each wave's age onto, so tuning curves
     * see the same age range whatever the wave's real duration.
     */
    private static final int LIFETIME = 220;
    /**
     * Kept in spawn order, so index 0 is always the oldest wave; spawn relies on this when it
     * evicts.
     */
    private static final List<Shockwave> ACTIVE = new ArrayList<>();
    private static final RVP_PressureWavePass VOLUME = new RVP_PressureWavePass();
    private static ShaderInstance shader;
    private static ClientLevel activeLevel;
    /**
     * Filled by captureFrame and read by render in the same frame; the instances are reused rather
     * than reallocated each frame.
     */
    private static final Matrix4f FRAME_VIEW = new Matrix4f();
    private static final Matrix4f FRAME_PROJECTION = new Matrix4f();
    /**
     * Set only when captureFrame managed to capture depth; render reads it once and resets it, so
     * a capture serves at most one render.
     */
    private static boolean frameReady;

    private RVP_ShockwaveRenderer() {
    }
    /**
     * Compares by identity with the current client level; on a change, including to or from null,
     * every wave, shake and GPU resource is dropped before the new level is adopted.
     */
    private static void ensureLevel() {
        if (activeLevel != Minecraft.m_91087_().f_91073_) {
            clear();
            activeLevel = Minecraft.m_91087_().f_91073_;
        }
    }

    /**
     * The callback stores the loaded warp_world shader in the static field, so shader() returns
     * null until shader loading has finished.
     */
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        SHADER,
                        DefaultVertexFormat.f_85822_
                ),
                loaded -> shader = loaded
        );
        VOLUME.registerShader(event);
    }

    /**
     * Returns null without adding anything when the wave would already be expired or the radius is
     * NaN, infinite or not positive. The given radius is only validated; the drawn size comes from
     * the tuning curves.
     */
    public static Shockwave spawn(double x, double y, double z, int initialAge, int baseDuration, float radius, RVP_ShockwaveRuntimeTuning.Snapshot tuning, long seed) {
        ensureLevel();
        // The tuned sphere duration, not baseDuration, decides expiry; with a duration of 40, an
        // initialAge of 40 or more is rejected.
        int duration = tuning.duration(RVP_ShockwaveRuntimeTuning.Group.sphere, baseDuration);
        if (initialAge >= duration || !Float.isFinite(radius) || radius <= 0F) {
            return null;
        }
        // Keep at most eight waves alive; drop the oldest first.
        if (ACTIVE.size() >= 8) {
            ACTIVE.remove(0);
        }
        // Negative start ages are clamped to zero.
        Shockwave wave = new Shockwave(x, y, z, Math.max(0, initialAge), duration, baseDuration, tuning);
        ACTIVE.add(wave);
        return wave;
    }

    public static void spawnScreenShake(RVP_VisualEffectEvent event, int baseDuration, RVP_ShockwaveRuntimeTuning.Snapshot tuning) {
        ensureLevel();
        if (activeLevel == null) return;
        // Uses the level's game time as the shake's start time, matching the clock that tick and
        // updateScreenShake pass on.
        RVP_ShockwaveShakePropagation.spawn(event, baseDuration, tuning, activeLevel.m_46467_());
    }

    @Nullable
    public static ShaderInstance shader() {
        return shader;
    }

    public static void remove(Shockwave wave) {
        ACTIVE.remove(wave);
    }

    public static void tick() {
        ensureLevel();
        if (activeLevel != null) {
            RVP_ShockwaveShakePropagation.tick(activeLevel.m_46467_());
        }
        // Walks backwards so removing index i does not shift the entries still to be visited.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            // Age is incremented before the test: with duration 20, a wave at age 19 reaches 20
            // and is removed on this tick.
            if (++ACTIVE.get(i).age >= ACTIVE.get(i).duration) {
                ACTIVE.remove(i);
            }
        }
    }

    /**
     * Does not call ensureLevel; it skips work until tick has adopted the current level, so shakes
     * from a previous level are never applied.
     */
    public static void updateScreenShake(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || activeLevel != minecraft.f_91073_) return;
        float partialTick = (float) event.getPartialTick();
        Vec3 playerPosition = minecraft.f_91074_.m_20318_(partialTick);
        // Game time plus partial tick gives a continuous clock, e.g. 1200 + 0.25 = 1200.25, for
        // smooth shake between ticks.
        double now = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        RVP_ShockwaveShakePropagation.updateAll(now, playerPosition);
    }

    public static void clear() {
        ACTIVE.clear();
        RVP_ShockwaveShakePropagation.clear();
        activeLevel = null;
        frameReady = false;
        // GPU resources must be freed on the render thread; from any other thread the release is
        // queued to run there.
        if (RenderSystem.isOnRenderThread()) {
            VOLUME.release();
        } else {
            RenderSystem.recordRenderCall(VOLUME::release);
        }
    }

    public static void captureFrame(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        // Resetting and discarding first means a frame with no waves or no level leaves no stale
        // depth behind.
        frameReady = false;
        VOLUME.discardDepth();
        if (ACTIVE.isEmpty() || Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        FRAME_VIEW.set(event.getPoseStack().m_85850_().m_252922_());
        FRAME_PROJECTION.set(event.getProjectionMatrix());
        frameReady = VOLUME.captureDepth();
    }

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        // Copies and clears the flag first, so every return path below leaves it false for the
        // next frame.
        boolean ready = frameReady;
        frameReady = false;
        if (!ready || ACTIVE.isEmpty() || Minecraft.m_91087_().f_91073_ == null) {
            VOLUME.discardDepth();
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        List<RVP_PressureWavePass.Wave> visible = new ArrayList<>(ACTIVE.size() * 2);
        for (Shockwave wave : ACTIVE) {
            float age = wave.standardAge(event.getPartialTick());
            float fade = wave.tuning.alpha(RVP_ShockwaveRuntimeTuning.Group.sphere, age);
            float radius = wave.tuning.sphereRadius(age);
            float width = wave.tuning.sphereThickness(age);
            if (fade <= 0.0001F || radius <= 0.05F || width <= 0.0001F) {
                continue;
            }
            // Positions are made camera-relative in double precision before narrowing to float,
            // keeping precision far from the world origin; FRAME_VIEW then takes the point into
            // view space.
            Vector3f center = new Vector3f(
                    (float) (wave.x - camera.f_82479_),
                    (float) (wave.y - camera.f_82480_),
                    (float) (wave.z - camera.f_82481_)
            );
            FRAME_VIEW.transformPosition(center);
            RVP_PressureWaveGeometry.Bounds bounds = RVP_PressureWaveGeometry.screenBounds(
                    FRAME_PROJECTION,
                    center.x,
                    center.y,
                    center.z,
                    radius
            );
            // The flag is set even when debug logging is off, so each wave is considered for the
            // log at most once, including waves whose bounds are null.
            if (!wave.firstFrameLogged) {
                wave.firstFrameLogged = true;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(
                            "RVP冲击波首帧: age={} radius={} fade={} center={} projectionScale=({}, {}) bounds={}",
                            age,
                            radius,
                            fade,
                            center,
                            FRAME_PROJECTION.m00(),
                            FRAME_PROJECTION.m11(),
                            bounds
                    );
                    VOLUME.logFrameState();
                }
            }
            // A null bounds result means the wave gets no screen rectangle and contributes no
            // layers.
            if (bounds == null) {
                continue;
            }
            // appendLayers may add more than one entry per wave, hence the list's doubled initial
            // capacity. The inner radius treats width as a fraction: radius 10 and width 0.2 give
            // a shell from 8 to 10.
            RVP_PressureWavePass.appendLayers(
                    visible,
                    new RVP_PressureWavePass.Wave(
                            center,
                            radius * (1F - width),
                            radius,
                            wave.tuning.get(RVP_ShockwaveRuntimeTuning.Group.sphere, RVP_ShockwaveRuntimeTuning.Parameter.brightness),
                            fade,
                            wave.tuning.get(RVP_ShockwaveRuntimeTuning.Group.sphere, RVP_ShockwaveRuntimeTuning.Parameter.refraction),
                            wave.tuning.get(RVP_ShockwaveRuntimeTuning.Group.sphere, RVP_ShockwaveRuntimeTuning.Parameter.dispersion),
                            age,
                            bounds,
                            // Position-derived offset so each wave gets its own noise pattern.
                            new Vector3f((float) (wave.x % 97.0D), (float) (wave.y % 89.0D), (float) (wave.z % 83.0D))
                    ),
                    wave.tuning,
                    age
            );
        }
        // Depth captured for this frame is either consumed by the volume pass or discarded here.
        if (!visible.isEmpty()) {
            VOLUME.render(FRAME_PROJECTION, FRAME_VIEW, visible);
        } else {
            VOLUME.discardDepth();
        }
    }

    public static final class Shockwave {
        private final double x;
        private final double y;
        private final double z;
        /**
         * Advanced only by tick; render adds the partial tick for interpolation.
         */
        private int age;
        private boolean firstFrameLogged;
        private final int duration;
        /**
         * The untuned duration, used only to scale age onto LIFETIME, while duration controls
         * expiry.
         */
        private final int baseDuration;
        /**
         * Captured at spawn, so later tuning changes do not affect a wave already alive.
         */
        private final RVP_ShockwaveRuntimeTuning.Snapshot tuning;

        private Shockwave(double x, double y, double z, int age, int duration, int baseDuration, RVP_ShockwaveRuntimeTuning.Snapshot tuning) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.age = age;
            this.duration = duration;
            this.baseDuration = baseDuration;
            this.tuning = tuning;
        }

        // Maps the wave's age onto the standard lifetime scale used by the tuning curves.
        private float standardAge(float partialTick) {
            // Example: age 55, partial tick 0.5, baseDuration 110 gives 55.5 * 220 / 110 = 111.
            return (age + partialTick) * LIFETIME / baseDuration;
        }
    }

}
