// Stand-in for the vehicle mod's VehicleWeaponManager (ywzj_vehicle): weapon JSON by id, the indexes parsed from it, and the weapon kinds other mods register by JSON type.
package org.zenmerio.vehicle.custom;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.custom.weapon.VehicleWeaponIndex;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

public class VehicleWeaponManager {
    private static final Map<ResourceLocation, WeaponType<?, ?>> TYPES = new HashMap<>();

    private final Map<ResourceLocation, String> cache = new HashMap<>();
    private final Map<ResourceLocation, VehicleWeaponIndex<?, ?>> indexes = new HashMap<>();
    private final Map<ResourceLocation, WeaponType<?, ?>> weaponTypes = new HashMap<>();

    /** A weapon kind: how JSON of its "type" is read into data, and the weapon built from that data. */
    public record WeaponType<W extends AbstractVehicleWeapon<D>, D extends BaseVehicleWeaponData>(
            Function<JsonObject, D> dataSerializer, WeaponFactory<W, D> factory) {
    }

    @FunctionalInterface
    public interface WeaponFactory<W, D> {
        W create(AbstractVehicle vehicle, WeaponUnit weaponUnit, int index, D data, String serializeId);
    }

    /** Registers a weapon kind by the weapon JSON "type" id it reads (e.g. ywzj_rvp:missile). */
    public static <W extends AbstractVehicleWeapon<D>, D extends BaseVehicleWeaponData> void registerWeaponType(
            ResourceLocation type, Function<JsonObject, D> dataSerializer, WeaponFactory<W, D> factory) {
        TYPES.put(type, new WeaponType<>(dataSerializer, factory));
    }

    public static Optional<WeaponType<?, ?>> getWeaponType(ResourceLocation type) { return Optional.ofNullable(TYPES.get(type)); }

    public Map<ResourceLocation, String> getCache() { return cache; }
    public Map<ResourceLocation, VehicleWeaponIndex<?, ?>> getIndexes() { return indexes; }
    public Optional<VehicleWeaponIndex<?, ?>> getIndex(ResourceLocation id) { return Optional.ofNullable(indexes.get(id)); }

    /** Keeps the JSON and indexes each weapon with its data (id filled from the key): the data of its
     * registered "type", else base data. A broken entry is logged and skipped. */
    void load(Map<ResourceLocation, String> data) {
        cache.clear();
        indexes.clear();
        weaponTypes.clear();
        cache.putAll(data);
        data.forEach((id, json) -> {
            try {
                JsonElement root = JsonParser.parseString(json);
                ResourceLocation typeId = root.isJsonObject() && root.getAsJsonObject().get("type") != null
                        && root.getAsJsonObject().get("type").isJsonPrimitive()
                        ? ResourceLocation.m_135820_(root.getAsJsonObject().get("type").getAsString()) : null;
                WeaponType<?, ?> type = typeId == null ? null : TYPES.get(typeId);
                BaseVehicleWeaponData parsed = type != null
                        ? type.dataSerializer().apply(root.getAsJsonObject())
                        : GsonUtil.GSON.fromJson(root, BaseVehicleWeaponData.class);
                if (parsed == null) return;
                parsed.weaponId = id;
                indexes.put(id, new VehicleWeaponIndex<>(id, parsed));
                if (type != null) weaponTypes.put(id, type);
            } catch (JsonParseException | IllegalStateException e) {
                LogUtils.getLogger().error("Skipping weapon {}: {}", id, e.getMessage());
            }
        });
    }

    /** Builds the weapon of a loaded id for a weapon unit with its kind's factory; empty when the id or kind is unknown. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Optional<AbstractVehicleWeapon<?>> createWeapon(ResourceLocation id, AbstractVehicle vehicle, WeaponUnit weaponUnit, int index, String serializeId) {
        WeaponType type = weaponTypes.get(id);
        VehicleWeaponIndex<?, ?> weaponIndex = indexes.get(id);
        if (type == null || weaponIndex == null) return Optional.empty();
        return Optional.ofNullable((AbstractVehicleWeapon<?>) type.factory().create(vehicle, weaponUnit, index, weaponIndex.data(), serializeId));
    }

    public static void fromNetwork(Map<ResourceLocation, String> data) {
        CommonAssetsManager.vehicleWeaponManager().load(data);
    }
}
