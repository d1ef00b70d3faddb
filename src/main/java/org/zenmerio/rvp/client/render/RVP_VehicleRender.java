/*
 * Draws a vehicle only when the remote view distance allows native rendering and the remote
 * vehicle visual renderer has not taken that entity over. When both hold, the base render runs
 * inside a cockpit passenger render context. After that the vehicle is recorded in the client
 * optical state and its EO jammer glow is drawn. The overridden m_5523_ check applies the same two
 * gates before it defers to the base class.
 */
package org.zenmerio.rvp.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import org.zenmerio.rvp.client.render.remotevisibility.RVP_RemoteVehicleVisualRenderer;
import org.zenmerio.rvp.client.state.RVP_ClientOpticalState;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteViewDistance;
import org.zenmerio.vehicle.client.render.entity.vehicle.VehicleRender;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class RVP_VehicleRender<T extends AbstractVehicle> extends VehicleRender<T> {
    public RVP_VehicleRender(EntityRendererProvider.Context renderManager) {
        super(renderManager);
    }

    @Override
    public void render(T vehicle, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Vehicles rejected here get nothing: no model, no optical-state record and no jammer
        // glow.
        if (!RVP_ClientRemoteViewDistance.allowsNativeVehicle(vehicle)) {
            return;
        }
        // Leaves vehicles owned by the remote renderer to that renderer, so this path does not
        // also draw them.
        if (RVP_RemoteVehicleVisualRenderer.ownsLoadedEntity(vehicle)) {
            return;
        }
        // The bone pass reads the vehicle being drawn from the cockpit render context.
        try (RVP_CockpitPassengerRenderContext.Context ignored = RVP_CockpitPassengerRenderContext.open(vehicle, partialTick)) {
            // Try-with-resources closes the context once the base render returns or throws, so it
            // never carries over to the next entity.
            super.render(vehicle, entityYaw, partialTick, poseStack, buffer, packedLight);
        }
        // Runs after the context has closed, and only for vehicles that were actually drawn.
        RVP_ClientOpticalState.recordNativeVehicle(vehicle);
        RVP_EoJammerGlowRenderer.render(vehicle, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public boolean m_5523_(T vehicle, Frustum camera, double camX, double camY, double camZ) {
        // Short-circuits, so the base check is consulted only when both gates pass.
        return RVP_ClientRemoteViewDistance.allowsNativeVehicle(vehicle)
                && !RVP_RemoteVehicleVisualRenderer.ownsLoadedEntity(vehicle)
                && super.m_5523_(vehicle, camera, camX, camY, camZ);
    }
}
