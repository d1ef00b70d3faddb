/*
 * Stores custom mounts per vehicle id in an immutable map that replace swaps in all at once. The
 * volatile field lets readers see a new map without locking, and a null or unknown id reads as an
 * empty list.
 */
package org.zenmerio.rvp.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Per vehicle id, its custom mounts. */
public final class RVP_CustomMountConfigCache {
    private static volatile Map<ResourceLocation, List<RVP_CustomMountConfig>> CACHE = Map.of();

    private RVP_CustomMountConfigCache() {
    }

    /** Swaps in the whole map, so a vehicle missing from it loses its mounts. */
    public static void replace(Map<ResourceLocation, List<RVP_CustomMountConfig>> mounts) {
        Map<ResourceLocation, List<RVP_CustomMountConfig>> copy = new HashMap<>();
        // Each list is copied as well, so the cache shares nothing mutable with the caller;
        // List.copyOf throws on a null element.
        mounts.forEach((id, list) -> copy.put(id, List.copyOf(list)));
        CACHE = Map.copyOf(copy);
    }

    public static List<RVP_CustomMountConfig> get(ResourceLocation vehicleId) {
        // The null id is checked first because getOrDefault on an immutable map throws on a null
        // key.
        return vehicleId == null ? List.of() : CACHE.getOrDefault(vehicleId, List.of());
    }
}
