// Stand-in for the vehicle mod's VehicleDataManager (ywzj_vehicle): vehicle JSON by id and the data parsed from it.
package org.zenmerio.vehicle.custom;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonParseException;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.custom.vehicle.BaseVehicleData;

public class VehicleDataManager {
    private final Map<ResourceLocation, String> cache = new HashMap<>();
    private final Map<ResourceLocation, BaseVehicleData> vehicleData = new HashMap<>();

    public Map<ResourceLocation, String> getCache() { return cache; }
    public Map<ResourceLocation, BaseVehicleData> getVehicleData() { return vehicleData; }
    public Optional<BaseVehicleData> getVehicleData(ResourceLocation id) { return Optional.ofNullable(vehicleData.get(id)); }

    /** Keeps the JSON and parses each vehicle's base data (id filled from the key). */
    void load(Map<ResourceLocation, String> data) {
        cache.clear();
        vehicleData.clear();
        cache.putAll(data);
        data.forEach((id, json) -> {
            try {
                BaseVehicleData parsed = GsonUtil.GSON.fromJson(json, BaseVehicleData.class);
                if (parsed == null) return;
                parsed.vehicleId = id;
                vehicleData.put(id, parsed);
            } catch (JsonParseException | IllegalStateException ignored) {
                // a broken entry is skipped
            }
        });
    }

    public static void fromNetwork(Map<ResourceLocation, String> data) {
        CommonAssetsManager.vehicleDataManager().load(data);
    }
}
