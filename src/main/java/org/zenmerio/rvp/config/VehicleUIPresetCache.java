/*
 * Four independent per-vehicle lookups, filled by the put methods and read by the getters. Each
 * has its own fallback for a vehicle that was never put: an empty preset, "?" as the NCTR name, an
 * empty map icon and a shown skeleton. Nothing here ever removes an entry, and a second put for
 * the same vehicle overwrites the first.
 */
package org.zenmerio.rvp.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Per vehicle id: the UI preset name, NCTR name, tactical map icon and skeleton switch. */
public final class VehicleUIPresetCache {
    /**
     * Concurrent maps allow puts and reads to happen on different threads. They reject null keys
     * and values, so every vehicle id and value passed in must be non-null, including on the
     * getters.
     */
    private static final Map<ResourceLocation, String> PRESETS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, String> NCTR_NAMES = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, String> MAP_ICONS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Boolean> SHOW_SKELETON = new ConcurrentHashMap<>();

    private VehicleUIPresetCache() {
    }

    public static void put(ResourceLocation vehicleId, String preset) {
        PRESETS.put(vehicleId, preset);
    }

    public static void putNctrName(ResourceLocation vehicleId, String name) {
        NCTR_NAMES.put(vehicleId, name);
    }

    public static void putTacticalMapIcon(ResourceLocation vehicleId, String icon) {
        MAP_ICONS.put(vehicleId, icon);
    }

    public static void putShowSkeleton(ResourceLocation vehicleId, boolean show) {
        SHOW_SKELETON.put(vehicleId, show);
    }

    /** "" when the vehicle has no preset. */
    public static String getPreset(ResourceLocation vehicleId) {
        return PRESETS.getOrDefault(vehicleId, "");
    }

    /** "?" for an unknown vehicle, like an absent nctr_name. */
    public static String getNctrName(ResourceLocation vehicleId) {
        return NCTR_NAMES.getOrDefault(vehicleId, "?");
    }

    public static String getTacticalMapIcon(ResourceLocation vehicleId) {
        return MAP_ICONS.getOrDefault(vehicleId, "");
    }

    public static boolean showSkeleton(ResourceLocation vehicleId) {
        // A vehicle that was never given a setting shows its skeleton.
        return SHOW_SKELETON.getOrDefault(vehicleId, true);
    }
}
