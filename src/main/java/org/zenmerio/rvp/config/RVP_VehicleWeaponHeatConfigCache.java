/*
 * Holds, per vehicle id, the heat settings of each weapon slot, taken from a vehicle's
 * rvp_weapon_heat array. parseVehicle turns one vehicle JSON into a slot map. replace swaps the
 * whole cache for a new set of such maps, and get looks up a single slot. replace builds its full
 * copy first and then publishes it with one volatile write, so readers always see one complete,
 * immutable snapshot.
 */
package org.zenmerio.rvp.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

/**
 * Per vehicle id, the heat config of each weapon slot, from
 * "rvp_weapon_heat": [{"part_id": "turret", "weapon_index": 0, "max_heat_count": 100, ...}].
 */
public final class RVP_VehicleWeaponHeatConfigCache {
    /** A weapon slot: the weapon part's id and the weapon's index in it. */
    public record SlotKey(String partId, int weaponIndex) {
    }

    /**
     * Both the outer and inner maps are immutable, and the field is only ever replaced as a whole,
     * never edited in place.
     */
    private static volatile Map<ResourceLocation, Map<SlotKey, RVP_VehicleWeaponHeatConfig>> CACHE = Map.of();

    private RVP_VehicleWeaponHeatConfigCache() {
    }

    /** Enabled slots only; a malformed entry throws, which skips the vehicle. */
    public static Map<SlotKey, RVP_VehicleWeaponHeatConfig> parseVehicle(JsonObject vehicle) {
        Map<SlotKey, RVP_VehicleWeaponHeatConfig> configs = new HashMap<>();
        if (!vehicle.has("rvp_weapon_heat")) return configs;
        for (JsonElement element : vehicle.getAsJsonArray("rvp_weapon_heat")) {
            JsonObject slot = GsonHelper.m_13918_(element, "rvp_weapon_heat entry");
            RVP_VehicleWeaponHeatConfig config = new RVP_VehicleWeaponHeatConfig(
                    GsonHelper.m_13824_(slot, "heat_count", 1),
                    GsonHelper.m_13824_(slot, "max_heat_count", 0),
                    GsonHelper.m_13824_(slot, "overheat_extra_heat", 30),
                    GsonHelper.m_13851_(slot, "heat_label", ""),
                    GsonHelper.m_13851_(slot, "heat_label_cn", ""),
                    GsonHelper.m_144742_(slot, "heat_decay_accel", 0.0));
            // Slots whose config is not enabled are dropped here, so get answers DISABLED for them
            // just as it does for unknown slots. If two entries share a part_id and weapon_index,
            // the later one overwrites the earlier.
            if (config.enabled()) {
                configs.put(new SlotKey(GsonHelper.m_13851_(slot, "part_id", ""), GsonHelper.m_13824_(slot, "weapon_index", 0)), config);
            }
        }
        return configs;
    }

    public static void replace(Map<ResourceLocation, Map<SlotKey, RVP_VehicleWeaponHeatConfig>> configs) {
        Map<ResourceLocation, Map<SlotKey, RVP_VehicleWeaponHeatConfig>> copy = new HashMap<>();
        // Each slot map is copied into an immutable map, so later changes to the caller's maps do
        // not reach the cache. Map.copyOf throws on null keys or values.
        configs.forEach((id, slots) -> copy.put(id, Map.copyOf(slots)));
        CACHE = Map.copyOf(copy);
    }

    /** DISABLED for a slot without heat. */
    public static RVP_VehicleWeaponHeatConfig get(ResourceLocation vehicleId, String partId, int weaponIndex) {
        // Immutable maps throw on get(null), which is why vehicleId is checked before the lookup.
        Map<SlotKey, RVP_VehicleWeaponHeatConfig> slots = vehicleId == null ? null : CACHE.get(vehicleId);
        return slots == null ? RVP_VehicleWeaponHeatConfig.DISABLED
                : slots.getOrDefault(new SlotKey(partId, weaponIndex), RVP_VehicleWeaponHeatConfig.DISABLED);
    }
}
