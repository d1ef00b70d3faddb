/*
 * Ties remote vehicle visuals to resource reloads. The preparing step loads nothing and yields
 * null. The applying step clears the client remote vehicle visual state, the billboard manager and
 * the Distant Horizons compat client resources, so nothing built from the previous resources
 * survives a reload. A single shared instance is exposed.
 */
package org.zenmerio.rvp.client.resource.remotevisibility;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.NotNull;
import org.zenmerio.rvp.client.compat.distanthorizons.RVP_DistantHorizonsCompatBootstrap;
import org.zenmerio.rvp.client.render.remotevisibility.RVP_RemoteVehicleBillboardManager;
import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteVehicleVisualState;

public final class RVP_RemoteVehicleVisualReloadListener extends SimplePreparableReloadListener<Void> {
    public static final RVP_RemoteVehicleVisualReloadListener INSTANCE = new RVP_RemoteVehicleVisualReloadListener();

    private RVP_RemoteVehicleVisualReloadListener() {
    }

    @Override
    @NotNull
    protected Void m_5944_(@NotNull ResourceManager resourceManager, @NotNull ProfilerFiller profiler) {
        // Nothing needs loading here, because the reload only has to trigger the apply step.
        return null;
    }

    @Override
    protected void m_5787_(@NotNull Void ignored,
                           @NotNull ResourceManager resourceManager,
                           @NotNull ProfilerFiller profiler) {
        RVP_ClientRemoteVehicleVisualState.clear();
        RVP_RemoteVehicleBillboardManager.clear();
        RVP_DistantHorizonsCompatBootstrap.clearClientResources();
    }
}
