/*
 * Maps each vehicle id to the bone names that each of its parts hides, filled with put and emptied
 * with clear. get returns an empty list at every level of a miss.
 */
package org.zenmerio.rvp.config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Per vehicle id, the bones each part hides (rvp_part_hidden_bones: part id to bone names). */
public final class RVP_PartHiddenBonesCache {
    private static final Map<ResourceLocation, Map<String, List<String>>> CACHE = new ConcurrentHashMap<>();

    private RVP_PartHiddenBonesCache() {
    }

    public static void clear() {
        CACHE.clear();
    }

    public static void put(ResourceLocation vehicleId, Map<String, List<String>> bonesByPart) {
        if (vehicleId == null || bonesByPart == null) return;
        // Map.copyOf freezes only the outer map; the bone lists are stored as given and throw on
        // null entries.
        CACHE.put(vehicleId, Map.copyOf(bonesByPart));
    }

    /** Empty when the vehicle or part hides nothing. */
    public static List<String> get(ResourceLocation vehicleId, String partId) {
        Map<String, List<String>> parts = vehicleId == null ? null : CACHE.get(vehicleId);
        // A missing vehicle, a null part id or an unknown part all give an empty list.
        return parts == null || partId == null ? List.of() : parts.getOrDefault(partId, List.of());
    }
}
