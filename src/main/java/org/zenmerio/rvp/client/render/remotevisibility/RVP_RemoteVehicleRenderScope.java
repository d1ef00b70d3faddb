/*
 * Swaps the render system's projection for an offscreen pass and swaps it back on close, for use
 * in try-with-resources. open saves the current projection before installing the plan's, so close
 * can restore it.
 */
package org.zenmerio.rvp.client.render.remotevisibility;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Camera;

/**
 * While open, the game draws under the pass plan's projection; closing puts the world projection
 * back.
 */
public final class RVP_RemoteVehicleRenderScope implements AutoCloseable {
    /**
     * Keeps close from restoring a second time when it is called more than once.
     */
    private boolean closed;

    private RVP_RemoteVehicleRenderScope() {
    }

    /** The camera is the world's; only the projection changes. */
    public static RVP_RemoteVehicleRenderScope open(RVP_RemoteVehicleProjection.ProjectionPlan plan, Camera camera) {
        // Saved first, so the restore in close returns this projection.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(plan.offscreenProjection(), VertexSorting.f_276450_);
        return new RVP_RemoteVehicleRenderScope();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            RenderSystem.restoreProjectionMatrix();
        }
    }
}
