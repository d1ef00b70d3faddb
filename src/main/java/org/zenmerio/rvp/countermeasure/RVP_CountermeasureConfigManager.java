/*
 * Keeps each vehicle's countermeasure data, rebuilt on every data pack reload. The Forge event
 * registers reloadFrom, which scans the vehicles folder and passes every JSON to apply. apply
 * parses each rvp_countermeasure section and publishes all results at once as an immutable map
 * that resolve reads.
 */
package org.zenmerio.rvp.countermeasure;

import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.util.ResourceScanner;

/**
 * Each vehicle's RVP countermeasure data, read from the "rvp_countermeasure" key of the data
 * packs' vehicles/ JSON on every data pack (re)load.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_CountermeasureConfigManager {
    public static final RVP_CountermeasureConfigManager INSTANCE = new RVP_CountermeasureConfigManager();
    public static final String KEY = "rvp_countermeasure";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * apply replaces this map as a whole through a volatile write, so resolve never sees a
     * half-built map.
     */
    private volatile Map<ResourceLocation, RVP_CountermeasureData> configs = Map.of();

    private RVP_CountermeasureConfigManager() {
    }

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        event.addListener((ResourceManagerReloadListener) INSTANCE::reloadFrom);
    }

    public void reloadFrom(@Nullable ResourceManager resourceManager) {
        if (resourceManager == null) return;
        apply(ResourceScanner.scanDirectory(resourceManager, "vehicles", GsonUtil.GSON));
    }

    /** Replaces every vehicle's data; a vehicle whose section is malformed is skipped with a log line. */
    public void apply(Map<ResourceLocation, JsonElement> vehicles) {
        Map<ResourceLocation, RVP_CountermeasureData> loaded = new HashMap<>();
        vehicles.forEach((vehicleId, json) -> {
            // Vehicles without the key are skipped silently; only a section that is present but
            // cannot be parsed produces the warning below.
            if (!json.isJsonObject() || !json.getAsJsonObject().has(KEY)) return;
            // For example, "rvp_countermeasure": false parses to data with isEnabled false and is
            // still stored, so resolve returns non-null for that vehicle. A number or a JSON null
            // parses to null and is logged.
            RVP_CountermeasureData data = RVP_CountermeasureData.parse(json.getAsJsonObject().get(KEY));
            if (data == null) {
                LOGGER.warn("[RVP] Skipped {} of vehicle {}", KEY, vehicleId);
            } else {
                loaded.put(vehicleId, data);
            }
        });
        configs = Map.copyOf(loaded);
    }

    /** The vehicle's data, or null when it has none. */
    @Nullable
    public RVP_CountermeasureData resolve(@Nullable ResourceLocation vehicleId) {
        // Guarded because the immutable map throws on a null key.
        return vehicleId == null ? null : configs.get(vehicleId);
    }
}
