/*
 * Builds the client Forge config spec once in a static block, registers it under a fixed file
 * name, and gives one getter per key. Each getter checks SPEC.isLoaded() and returns a hard-coded
 * value while the file is not loaded, so every literal in a getter must match the default given to
 * define or defineInRange. Boolean getters read !loaded || value, so an unloaded spec reads as
 * true for keys whose default is true.
 */
package org.zenmerio.rvp.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Client display settings, stored in config/ywzj_rvp-client.toml. A CLIENT config is not loaded
 * on a dedicated server, so every getter there returns its key's default.
 */
public final class RVP_ClientConfig {
    private static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.BooleanValue REMOTE_VEHICLES_BEYOND_VIEW;
    private static final ForgeConfigSpec.DoubleValue OPTICAL_SIGHT_SENSITIVITY;
    private static final ForgeConfigSpec.BooleanValue ROCKET_TRAIL_VOLUME;
    private static final ForgeConfigSpec.DoubleValue EXPLOSION_SHAKE;
    private static final ForgeConfigSpec.DoubleValue THERMOBARIC_FLASH;
    private static final ForgeConfigSpec.BooleanValue ACCELERATED_DENSE_MESH;
    private static final ForgeConfigSpec.IntValue ACCELERATED_DENSE_MIN_VERTICES;
    private static final ForgeConfigSpec.BooleanValue SHARED_OPAQUE_MESH;

    static {
        // The order of the define calls is the order of the keys in the spec.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        REMOTE_VEHICLES_BEYOND_VIEW = b.comment("Ask the server for vehicles beyond the view distance.")
                .define("remoteVehiclesBeyondViewDistance", true);
        OPTICAL_SIGHT_SENSITIVITY = b.comment("Mouse sensitivity of the stabilised optical sight.")
                .defineInRange("opticalSightSensitivity", 1.0, 0.1, 5.0);
        ROCKET_TRAIL_VOLUME = b.comment("Volumetric rocket trails.")
                .define("rocketTrailVolume", true);
        EXPLOSION_SHAKE = b.comment("Screen shake of explosions, 0 turns it off.")
                .defineInRange("explosionShakeIntensity", 1.0, 0.0, 2.0);
        THERMOBARIC_FLASH = b.comment("Brightness of the thermobaric flash, 0 turns it off.")
                .defineInRange("thermobaricFlashIntensity", 1.0, 0.0, 2.0);
        ACCELERATED_DENSE_MESH = b.comment("Hand dense vehicle meshes to Accelerated Rendering.")
                .define("acceleratedDenseMesh", true);
        ACCELERATED_DENSE_MIN_VERTICES = b.comment("Vertex count from which a mesh counts as dense.")
                .defineInRange("acceleratedDenseMinVertices", 4096, 0, 1_000_000);
        SHARED_OPAQUE_MESH = b.comment("Share one opaque mesh between vehicles of the same model.")
                .define("sharedOpaqueMesh", true);
        // SPEC is built only after every key is defined, and each key field belongs to this spec.
        SPEC = b.build();
    }

    private RVP_ClientConfig() {
    }

    public static void register(FMLJavaModLoadingContext context) {
        // The explicit file name takes the place of the name Forge would otherwise give the client
        // config.
        context.registerConfig(ModConfig.Type.CLIENT, SPEC, "ywzj_rvp-client.toml");
    }

    public static boolean allowsRemoteVehiclesBeyondViewDistance() {
        // This is true until the spec is loaded, matching the key's default.
        return !SPEC.isLoaded() || REMOTE_VEHICLES_BEYOND_VIEW.get();
    }

    public static double opticalSightSensitivity() {
        // While unloaded this returns 1.0, the key's default, which leaves sensitivity unchanged.
        return SPEC.isLoaded() ? OPTICAL_SIGHT_SENSITIVITY.get() : 1.0;
    }

    public static boolean isRocketTrailVolumeEnabled() {
        return !SPEC.isLoaded() || ROCKET_TRAIL_VOLUME.get();
    }

    public static float getExplosionShakeIntensity() {
        // The stored double is narrowed to float for callers; 0 turns the shake off.
        return SPEC.isLoaded() ? EXPLOSION_SHAKE.get().floatValue() : 1.0F;
    }

    public static float getThermobaricFlashIntensity() {
        return SPEC.isLoaded() ? THERMOBARIC_FLASH.get().floatValue() : 1.0F;
    }

    public static boolean isAcceleratedDenseMeshEnabled() {
        return !SPEC.isLoaded() || ACCELERATED_DENSE_MESH.get();
    }

    public static int getAcceleratedDenseMinVertices() {
        // 4096 here mirrors the default in defineInRange; change both together.
        return SPEC.isLoaded() ? ACCELERATED_DENSE_MIN_VERTICES.get() : 4096;
    }

    public static boolean isSharedOpaqueMeshEnabled() {
        return !SPEC.isLoaded() || SHARED_OPAQUE_MESH.get();
    }
}
