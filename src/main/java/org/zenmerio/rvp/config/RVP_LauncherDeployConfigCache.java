/*
 * Stores launcher deploy configs per vehicle id in a ConcurrentHashMap that is filled one vehicle
 * at a time with put and emptied with clear. Unlike the caches that replace the whole map, readers
 * here can see a partly refilled map between clear and the last put.
 */
package org.zenmerio.rvp.config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Per vehicle id, its launcher deploy configs. */
public final class RVP_LauncherDeployConfigCache {
    private static final Map<ResourceLocation, List<RVP_LauncherDeployConfig>> CACHE = new ConcurrentHashMap<>();

    private RVP_LauncherDeployConfigCache() {
    }

    public static void clear() {
        CACHE.clear();
    }

    public static void put(ResourceLocation vehicleId, List<RVP_LauncherDeployConfig> configs) {
        // Null ids or lists are dropped without notice; the list is copied, so later changes by
        // the caller do not reach the cache.
        if (vehicleId != null && configs != null) CACHE.put(vehicleId, List.copyOf(configs));
    }

    /** Empty for a vehicle without launchers. */
    public static List<RVP_LauncherDeployConfig> get(ResourceLocation vehicleId) {
        // The null check comes first because ConcurrentHashMap throws on a null key.
        return vehicleId == null ? List.of() : CACHE.getOrDefault(vehicleId, List.of());
    }
}
