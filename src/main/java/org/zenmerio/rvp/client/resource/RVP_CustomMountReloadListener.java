/*
 * Reload listener that prepares no data. When applied, it clears the client-side model, display,
 * bone-hiding and LOD caches, then reloads UI presets and vehicle supplements from the new
 * resource manager.
 */
package org.zenmerio.rvp.client.resource;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.NotNull;
import org.zenmerio.rvp.client.render.RVP_CustomMountRenderLogic;
import org.zenmerio.rvp.client.render.RVP_DistanceBoneHider;
import org.zenmerio.rvp.client.render.RVP_LodModelManager;
import org.zenmerio.rvp.client.render.RVP_StateBoneHider;
import org.zenmerio.rvp.client.resource.vehicle.RVP_DisplayBackendUtil;
import org.zenmerio.rvp.client.resource.vehicle.RVP_VehicleModelFactory;
import org.zenmerio.rvp.config.RVP_VehicleSupplementListener;
import org.zenmerio.rvp.config.UIPresetManager;

public final class RVP_CustomMountReloadListener extends SimplePreparableReloadListener<Void> {

    public static final RVP_CustomMountReloadListener INSTANCE = new RVP_CustomMountReloadListener();

    private RVP_CustomMountReloadListener() {}

    @Override
    @NotNull
    protected Void m_5944_(@NotNull ResourceManager resourceManager, @NotNull ProfilerFiller profiler) {
        // There is nothing to prepare, so the Void result is always null and the apply step
        // ignores it.
        return null;
    }

    @Override
    protected void m_5787_(@NotNull Void object,
                           @NotNull ResourceManager resourceManager,
                           @NotNull ProfilerFiller profiler) {
        // These caches are emptied on every reload so that no entry built from the old resources
        // outlives it.
        RVP_CustomMountRenderLogic.clearModelCache();
        RVP_VehicleModelFactory.clearBakeCache();
        RVP_DisplayBackendUtil.clearCache();
        RVP_StateBoneHider.clearCache();
        RVP_DistanceBoneHider.clearCache();
        RVP_LodModelManager.clearCache();
        // Presets and supplements are read straight from the manager passed to this reload.
        UIPresetManager.load(resourceManager);
        RVP_VehicleSupplementListener.INSTANCE.reloadFrom(resourceManager);
    }
}
