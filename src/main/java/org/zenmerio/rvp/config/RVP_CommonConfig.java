/*
 * Builds the common Forge config spec read on both sides, registers it under a fixed file name,
 * and exposes one getter per key. Getters return hard-coded defaults until SPEC is loaded, so
 * those literals have to stay equal to the defaults given to the builder. Boolean getters use
 * !loaded || value, so they read as true before loading.
 */
package org.zenmerio.rvp.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Settings both sides read, stored in config/ywzj_rvp-common.toml. Each getter falls back to its
 * key's default before the spec is loaded; keep both in step.
 */
public final class RVP_CommonConfig {
    /** Which remote vehicles the mod draws beyond the view distance; OFF leaves it to the vehicle mod. */
    public enum VisibilityMode { OFF, TRACKED, ALL }

    /** When the terrain fog is lifted for remote vehicles: never, only while Distant Horizons renders, or always. */
    public enum TerrainFogMode { NEVER, DH_ENABLED, ALWAYS }

    private static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.DoubleValue OPTICAL_SIGHT_ACCELERATION;
    private static final ForgeConfigSpec.BooleanValue REMOTE_VEHICLE_RENDERING;
    private static final ForgeConfigSpec.EnumValue<VisibilityMode> REMOTE_VEHICLE_VISIBILITY;
    private static final ForgeConfigSpec.EnumValue<TerrainFogMode> REMOTE_VEHICLE_TERRAIN_FOG;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        OPTICAL_SIGHT_ACCELERATION = b.comment("Seconds a stabilised optical sight takes to reach full turn speed.")
                .defineInRange("opticalSightAccelerationSeconds", 0.1, 0.01, 2.0);
        REMOTE_VEHICLE_RENDERING = b.comment("Draw remote vehicles beyond the view distance.")
                .define("remoteVehicleRendering", true);
        REMOTE_VEHICLE_VISIBILITY = b.comment("Which remote vehicles are drawn: OFF, TRACKED or ALL.")
                .defineEnum("remoteVehicleVisibilityMode", VisibilityMode.TRACKED);
        REMOTE_VEHICLE_TERRAIN_FOG = b.comment("Lift terrain fog for remote vehicles: NEVER, DH_ENABLED or ALWAYS.")
                .defineEnum("remoteVehicleTerrainFogMode", TerrainFogMode.DH_ENABLED);
        SPEC = b.build();
    }

    private RVP_CommonConfig() {
    }

    public static void register(FMLJavaModLoadingContext context) {
        context.registerConfig(ModConfig.Type.COMMON, SPEC, "ywzj_rvp-common.toml");
    }

    public static double opticalSightAccelerationSeconds() {
        // 0.1 matches the defineInRange default.
        return SPEC.isLoaded() ? OPTICAL_SIGHT_ACCELERATION.get() : 0.1;
    }

    public static boolean isRemoteVehicleRenderingEnabled() {
        // This reads as true before loading, matching the key's default.
        return !SPEC.isLoaded() || REMOTE_VEHICLE_RENDERING.get();
    }

    public static VisibilityMode getRemoteVehicleVisibilityMode() {
        // TRACKED here and DH_ENABLED below mirror the defineEnum defaults.
        return SPEC.isLoaded() ? REMOTE_VEHICLE_VISIBILITY.get() : VisibilityMode.TRACKED;
    }

    public static TerrainFogMode getRemoteVehicleTerrainFogMode() {
        return SPEC.isLoaded() ? REMOTE_VEHICLE_TERRAIN_FOG.get() : TerrainFogMode.DH_ENABLED;
    }
}
