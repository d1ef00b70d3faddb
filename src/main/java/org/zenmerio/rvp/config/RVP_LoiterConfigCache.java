/*
 * Maps vehicle ids to loiter configs in a ConcurrentHashMap, and unknown ids read as DISABLED.
 */
package org.zenmerio.rvp.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Per vehicle id, its loiter config; a miss reads as DISABLED. */
public final class RVP_LoiterConfigCache {
    /**
     * In this class entries are only added or overwritten by put, never removed.
     */
    private static final Map<ResourceLocation, RVP_LoiterConfig> CACHE = new ConcurrentHashMap<>();

    private RVP_LoiterConfigCache() {
    }

    public static void put(ResourceLocation vehicleId, RVP_LoiterConfig config) {
        // Null arguments are ignored, since ConcurrentHashMap rejects null keys and values.
        if (vehicleId != null && config != null) CACHE.put(vehicleId, config);
    }

    public static RVP_LoiterConfig get(ResourceLocation vehicleId) {
        // The null check comes first because ConcurrentHashMap throws on a null key.
        return vehicleId == null ? RVP_LoiterConfig.DISABLED : CACHE.getOrDefault(vehicleId, RVP_LoiterConfig.DISABLED);
    }
}
