/*
 * Keeps each vehicle's wing sweep config, rebuilt from the vehicles folder of the data packs. The
 * Forge event registers reloadFrom as a reload listener, which scans every vehicle JSON and hands
 * the result to apply. apply parses every wing_sweep object and publishes the results as one
 * immutable map. get is the read side and falls back to NONE.
 */
package org.zenmerio.rvp.config;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.util.ResourceScanner;

/** Per vehicle id, the wing sweep config of its vehicle JSON (key wing_sweep). */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_WingSweepConfigManager {
    public static final RVP_WingSweepConfigManager INSTANCE = new RVP_WingSweepConfigManager();

    /**
     * apply replaces this map as a whole through a volatile write, so get sees either the old map
     * or the new one, never a partial one.
     */
    private volatile Map<ResourceLocation, RVP_WingSweepConfig> configs = Map.of();

    private RVP_WingSweepConfigManager() {
    }

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        event.addListener((ResourceManagerReloadListener) INSTANCE::reloadFrom);
    }

    public void reloadFrom(@Nullable ResourceManager resourceManager) {
        // A null manager leaves the previously loaded configs in place.
        if (resourceManager == null) return;
        apply(ResourceScanner.scanDirectory(resourceManager, "vehicles", GsonUtil.GSON));
    }

    /** Vehicles whose wing_sweep is not an object get none. */
    public void apply(Map<ResourceLocation, JsonElement> vehicles) {
        Map<ResourceLocation, RVP_WingSweepConfig> parsed = new HashMap<>();
        vehicles.forEach((id, json) -> {
            // The pattern match is false both when wing_sweep is missing and when it is not an
            // object, so such vehicles get no entry and read as NONE.
            if (json.isJsonObject() && json.getAsJsonObject().get("wing_sweep") instanceof com.google.gson.JsonObject sweep) {
                parsed.put(id, RVP_WingSweepConfig.parse(sweep));
            }
        });
        configs = Map.copyOf(parsed);
    }

    /** NONE (factors 1) for a vehicle without wing sweep. */
    public RVP_WingSweepConfig get(@Nullable ResourceLocation vehicleId) {
        // The null check is needed because the immutable map throws on a null key.
        return vehicleId == null ? RVP_WingSweepConfig.NONE : configs.getOrDefault(vehicleId, RVP_WingSweepConfig.NONE);
    }
}
