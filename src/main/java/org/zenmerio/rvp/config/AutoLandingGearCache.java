/*
 * Stores automatic landing gear settings per vehicle id in an immutable map that replace swaps in
 * all at once. Because the field is volatile, readers pick up a new map after a reload without
 * locking, and a null or unknown id reads as DISABLED.
 */
package org.zenmerio.rvp.config;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Per vehicle id, the automatic landing gear speeds and heights from rvp_auto_landing_gear*. */
public final class AutoLandingGearCache {
    /**
     * The gear retracts above retractHeight when faster than retractSpeed, and deploys below
     * deployHeight when slower than deploySpeed.
     */
    public record AutoLandingGearConfig(boolean enabled, double retractSpeed, double deploySpeed,
                                        double deployHeight, double retractHeight) {
        /**
         * DISABLED has enabled false, so its four numbers are defaults carried along rather than
         * limits in effect.
         */
        public static final AutoLandingGearConfig DISABLED = new AutoLandingGearConfig(false, 100.0, 50.0, 25.0, 50.0);
    }

    private static volatile Map<ResourceLocation, AutoLandingGearConfig> CACHE = Map.of();

    private AutoLandingGearCache() {
    }

    /** Swaps in the whole map, so a vehicle missing from it loses its entry. */
    public static void replace(Map<ResourceLocation, AutoLandingGearConfig> configs) {
        // Map.copyOf throws on null keys or values, and it detaches the cache from later changes
        // to the caller's map.
        CACHE = Map.copyOf(configs);
    }

    public static AutoLandingGearConfig get(@Nullable ResourceLocation vehicleId) {
        // A null id is checked first because getOrDefault on an immutable map throws on a null
        // key.
        return vehicleId == null ? AutoLandingGearConfig.DISABLED : CACHE.getOrDefault(vehicleId, AutoLandingGearConfig.DISABLED);
    }
}
