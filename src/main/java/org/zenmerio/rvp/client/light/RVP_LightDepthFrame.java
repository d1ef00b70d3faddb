/*
 * Holds a per-frame snapshot of distant depth data published by the Distant Horizons depth pass,
 * plus a rendered flag. beginFrame records the world, bumps frameId and drops the previous
 * snapshot. markRendered or publish then mark the frame, and current returns the snapshot only for
 * the same world instance and a matching frameId. Matrices are copied going in and out, so callers
 * cannot alter a stored snapshot.
 */
package org.zenmerio.rvp.client.light;

import org.joml.Matrix4f;
import org.zenmerio.rvp.client.compat.distanthorizons.RVP_DhProjectionMath;

/**
 * 帧作用域内由 DH 深度 pass 发布的远距离深度快照。
 */
public final class RVP_LightDepthFrame {
    public static final RVP_LightDepthFrame INSTANCE =
            new RVP_LightDepthFrame();

    private Object world;
    private long frameId;
    private Snapshot distant;
    private boolean rendered;

    public void beginFrame(Object currentWorld) {
        world = currentWorld;
        // Bumping the id invalidates any older snapshot, as current compares it against the
        // snapshot's own frameId.
        frameId++;
        distant = null;
        rendered = false;
    }

    /**
     * 仅标记当前世界本帧已渲染，不更新快照。
     */
    public void markRendered(Object currentWorld) {
        if (currentWorld != null && currentWorld == world) {
            rendered = true;
        }
    }

    public boolean wasRendered(Object currentWorld) {
        return currentWorld != null
                && currentWorld == world
                && rendered;
    }

    /**
     * 校验矩阵后为当前帧保存投影与视图矩阵的副本。
     */
    public void publish(Object currentWorld, int texture,
                        Matrix4f projection, Matrix4f view) {
        // Rejects a world other than the one begun, texture ids of zero or below, and view
        // matrices that are non-finite or near-singular (absolute determinant under 1e-9).
        if (currentWorld == null
                || currentWorld != world
                || texture <= 0
                || view == null
                || !view.isFinite()
                || !Float.isFinite(view.determinant())
                || Math.abs(view.determinant()) < 1.0E-9F) {
            return;
        }
        // The projection must also pass the DH analysis; an empty result leaves the frame
        // unpublished and not marked rendered.
        if (RVP_DhProjectionMath.analyzeFromProjection(projection)
                .isEmpty()) {
            return;
        }
        distant = new Snapshot(texture, projection, view, frameId);
        rendered = true;
    }

    public Snapshot current(Object currentWorld) {
        return currentWorld != null
                && currentWorld == world
                && distant != null
                && distant.frameId() == frameId
                ? distant
                : null;
    }

    public void clear() {
        world = null;
        distant = null;
        rendered = false;
        // Also bumps frameId so snapshots taken before the clear can never match again.
        frameId++;
    }

    public record Snapshot(int texture, Matrix4f projection,
                           Matrix4f view, long frameId) {
        /**
         * Copies on construction and in both accessors, so mutating a passed or returned Matrix4f
         * never changes the stored one.
         */
        public Snapshot {
            projection = new Matrix4f(projection);
            view = new Matrix4f(view);
        }

        @Override
        public Matrix4f projection() {
            return new Matrix4f(projection);
        }

        @Override
        public Matrix4f view() {
            return new Matrix4f(view);
        }
    }
}
