// Stand-in for the vehicle mod's VehicleWeaponManager (ywzj_vehicle): weapon JSON by id and the indexes parsed from it.
package org.zenmerio.vehicle.custom;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonParseException;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.custom.weapon.VehicleWeaponIndex;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;

public class VehicleWeaponManager {
    private final Map<ResourceLocation, String> cache = new HashMap<>();
    private final Map<ResourceLocation, VehicleWeaponIndex<?, ?>> indexes = new HashMap<>();

    public Map<ResourceLocation, String> getCache() { return cache; }
    public Map<ResourceLocation, VehicleWeaponIndex<?, ?>> getIndexes() { return indexes; }
    public Optional<VehicleWeaponIndex<?, ?>> getIndex(ResourceLocation id) { return Optional.ofNullable(indexes.get(id)); }

    /** Keeps the JSON and indexes each weapon with its base data (id filled from the key). */
    void load(Map<ResourceLocation, String> data) {
        cache.clear();
        indexes.clear();
        cache.putAll(data);
        data.forEach((id, json) -> {
            try {
                BaseVehicleWeaponData parsed = GsonUtil.GSON.fromJson(json, BaseVehicleWeaponData.class);
                if (parsed == null) return;
                parsed.weaponId = id;
                indexes.put(id, new VehicleWeaponIndex<>(id, parsed));
            } catch (JsonParseException | IllegalStateException ignored) {
                // a broken entry is skipped
            }
        });
    }

    public static void fromNetwork(Map<ResourceLocation, String> data) {
        CommonAssetsManager.vehicleWeaponManager().load(data);
    }
}
