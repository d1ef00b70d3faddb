/*
 * Stores damage multipliers per kind of target and picks one in getFactor. Players are checked
 * first, then vehicles, then other living entities, and anything else gets 1. Vehicles are looked
 * up in the vehicles map by type id, and fall back to vehicle_default.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class RVP_DamageFactor {
    public static final RVP_DamageFactor DEFAULT = new RVP_DamageFactor();

    @SerializedName("player")
    private float player = 1.0f;

    @SerializedName("living")
    private float living = 1.0f;

    @SerializedName("vehicle_default")
    private float vehicleDefault = 1.0f;

    @SerializedName("vehicles")
    private Map<String, Float> vehicles = new HashMap<>();

    public float getPlayer() {
        return player;
    }

    public float getLiving() {
        return living;
    }

    public float getVehicleDefault() {
        return vehicleDefault;
    }

    public Map<String, Float> getVehicles() {
        // A null or empty map becomes an empty map, so callers can look up keys without a null
        // check.
        return vehicles == null || vehicles.isEmpty() ? Collections.emptyMap() : vehicles;
    }

    /**
     * A map whose entries are all 1.0 still counts as configured.
     */
    public boolean isConfigured() {
        return player != 1.0f
                || living != 1.0f
                || vehicleDefault != 1.0f
                || !(vehicles == null || vehicles.isEmpty());
    }

    /**
     * The Player check must stay ahead of LivingEntity, because players are living entities and
     * would otherwise get the living factor.
     */
    public float getFactor(Entity entity) {
        if (entity == null) {
            return 1.0f;
        }

        if (entity instanceof Player) {
            return sanitize(player);
        }

        if (entity instanceof AbstractVehicle) {
            ResourceLocation typeId = RVP_VehicleExtendedConfigManager.getArmorTypeId((AbstractVehicle) entity);
            if (typeId == null) {
                // When the extended config gives no armour type id, a second id is taken from the
                // built-in registries.
                typeId = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
            }
            if (typeId != null) {
                // Keys are matched against the id's full string form, namespace and path.
                Float mapped = getVehicles().get(typeId.toString());
                if (mapped != null) {
                    return sanitize(mapped);
                }
            }
            return sanitize(vehicleDefault);
        }

        if (entity instanceof LivingEntity) {
            return sanitize(living);
        }

        return 1.0f;
    }

    /**
     * Non-finite values become 1, and negatives clamp to 0. For example, -0.5 gives 0 while 2.0 is
     * kept; zero is allowed.
     */
    private static float sanitize(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 1.0f;
        }
        return Math.max(0.0f, value);
    }
}
