/*
 * Connects the lighting code to an Iris or Oculus shader pipeline through reflection, so there is
 * no compile-time dependency. probe runs once, lazily, on the first query. It keeps the first
 * package root whose IrisApi loads, then resolves optional handles one group at a time, leaving a
 * group null when its lookup fails. The query methods read those handles and fall back to neutral
 * results when a handle is missing or a call throws. distant also publishes a Distant Horizons
 * depth texture and projection to RVP_LightDepthFrame when the pipeline exposes them.
 */
package org.zenmerio.rvp.client.light;

import java.lang.reflect.Method;

import net.minecraftforge.fml.ModList;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.zenmerio.vehicle.client.shader.ThermalHandler;

/** 桥接 Iris/Oculus 的着色器状态与相机矩阵；热成像激活时停用光照。 */
public final class RVP_LightingCompatibility {
    private static IrisBridge iris;
    private static boolean probed;

    private RVP_LightingCompatibility() {}

    /**
     * Gives a non-empty reason only while thermal imaging is active.
     */
    static String disabledReason() { return ThermalHandler.isActive() ? "热成像已激活，保留原热源通道" : ""; }

    /**
     * A reflective failure counts as shaders being active, so the shader-aware paths are chosen
     * when the state is unknown.
     */
    public static boolean shadersActive() {
        probe();
        if (iris == null) return false;
        try { return Boolean.TRUE.equals(iris.inUse.invoke(iris.instance)); }
        catch (ReflectiveOperationException | LinkageError exception) { return true; }
    }

    /**
     * Returns 0 when no shader pack is in use; otherwise it returns the limit derived in probe.
     */
    static float handDepthLimit() {
        return shadersActive() ? (iris == null ? 0.5625F : iris.handDepthLimit) : 0f;
    }

    /**
     * Overwrites the caller's matrices only with finite values read from the captured rendering
     * state; otherwise they keep their values.
     */
    static void sceneMatrices(Matrix4f view, Matrix4f projection) {
        if (!shadersActive() || iris == null || iris.state == null
            || iris.view == null || iris.projection == null) return;
        try {
            Object actualView = iris.view.invoke(iris.state);
            Object actualProjection = iris.projection.invoke(iris.state);
            if (actualView instanceof Matrix4fc matrix && matrix.isFinite()) view.set(matrix);
            if (actualProjection instanceof Matrix4fc matrix && matrix.isFinite()) projection.set(matrix);
        } catch (ReflectiveOperationException | LinkageError ignored) {}
    }

    /**
     * The static method is invoked with a null receiver, and any failure reads as not in the
     * shadow pass.
     */
    public static boolean shadowPass() {
        probe(); if (iris == null || iris.shadows == null) return false;
        try { return Boolean.TRUE.equals(iris.shadows.invoke(null)); }
        catch (ReflectiveOperationException | LinkageError ignored) { return false; }
    }

    /**
     * Returns null when no depth frame was rendered for this world. Otherwise it first tries to
     * publish a new Distant Horizons texture and projection, then returns the current snapshot
     * whether or not publishing happened.
     */
    static RVP_LightDepthFrame.Snapshot distant(Object world, Matrix4f sceneView) {
        if (!RVP_LightDepthFrame.INSTANCE.wasRendered(world)) return null;
        if (shadersActive() && iris != null && iris.pipelineManager != null && iris.dhDepth != null) {
            try {
                Object manager = iris.pipelineManager.invoke(null);
                if (manager == null) return RVP_LightDepthFrame.INSTANCE.current(world);
                Object pipeline = iris.pipeline.invoke(manager);
                if (pipeline != null) {
                    Object compat = iris.dhCompat.invoke(pipeline);
                    if (compat != null) {
                        Object depth = iris.dhDepth.invoke(compat);
                        // Only ids above 0 are accepted, so a non-numeric or missing texture skips
                        // publishing.
                        int texture = depth instanceof Number number ? number.intValue() : -1;
                        Object matrix = iris.dhProjection.invoke(null);
                        if (texture > 0 && matrix instanceof Matrix4fc projection && projection.isFinite()) {
                            // The projection is copied so that later changes on the Iris side
                            // cannot alter the published snapshot.
                            RVP_LightDepthFrame.INSTANCE.publish(world, texture, new Matrix4f(projection), sceneView);
                        }
                    }
                }
            } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {}
        }
        return RVP_LightDepthFrame.INSTANCE.current(world);
    }

    private static void probe() {
        if (probed) return; probed = true;
        // Without either mod loaded, iris stays null, and probed prevents retrying.
        if (!ModList.get().isLoaded("oculus") && !ModList.get().isLoaded("iris")) return;
        for (String root : new String[]{"net.irisshaders.iris", "net.coderbot.iris"}) {
            try {
                Class<?> api = Class.forName(root + ".api.v0.IrisApi");
                IrisBridge bridge = new IrisBridge(api.getMethod("getInstance").invoke(null),
                    api.getMethod("isShaderPackInUse"));
                try {
                    Class<?> state = Class.forName(root + ".uniforms.CapturedRenderingState");
                    bridge.state = state.getField("INSTANCE").get(null);
                    bridge.view = state.getMethod("getGbufferModelView");
                    bridge.projection = state.getMethod("getGbufferProjection");
                } catch (ReflectiveOperationException | LinkageError ignored) {}
                try {
                    bridge.shadows = Class.forName(root + ".shadows.ShadowRenderingState")
                        .getMethod("areShadowsCurrentlyBeingRendered");
                } catch (ReflectiveOperationException | LinkageError ignored) {}
                try { // 字段缺失或越界时保留默认 0.5625。
                    float handScale = Class.forName(root + ".pathways.HandRenderer").getField("DEPTH").getFloat(null);
                    if (Float.isFinite(handScale) && handScale > 0f && handScale < 1f) {
                        // Maps DEPTH to a limit halfway between it and 1; a DEPTH of 0.125 gives
                        // (1 + 0.125) × 0.5 = 0.5625, the default.
                        bridge.handDepthLimit = (1f + handScale) * 0.5f;
                    }
                } catch (ReflectiveOperationException | LinkageError ignored) {}
                try {
                    bridge.pipelineManager = Class.forName(root + ".Iris").getMethod("getPipelineManager");
                    bridge.pipeline = Class.forName(root + ".pipeline.PipelineManager")
                        .getMethod("getPipelineNullable");
                    bridge.dhCompat = Class.forName(root + ".pipeline.WorldRenderingPipeline").getMethod("getDHCompat");
                    Class<?> dh = Class.forName(root + ".compat.dh.DHCompat");
                    bridge.dhProjection = dh.getMethod("getProjection");
                    bridge.dhDepth = dh.getMethod("getDepthTex");
                } catch (ReflectiveOperationException | LinkageError ignored) {}
                // The bridge is kept even if the optional groups failed, as long as the core API
                // resolved.
                iris = bridge; return;
            } catch (ReflectiveOperationException | LinkageError ignored) {}
        }
    }

    /**
     * Holds the reflective handles. Only instance and inUse are always set; the other handles are
     * null when their lookup failed.
     */
    private static final class IrisBridge {
        private final Object instance; private final Method inUse;
        private Object state; private Method view, projection, shadows;
        private float handDepthLimit = 0.5625f;
        private Method pipelineManager, pipeline, dhCompat, dhDepth, dhProjection;

        private IrisBridge(Object instance, Method inUse) {
            this.instance = instance; this.inUse = inUse;
        }
    }
}
