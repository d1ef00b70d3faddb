/*
 * Builds the per-world server config spec, registers it as a SERVER config under a fixed file
 * name, and reads it through getters that return hard-coded defaults until a world's config has
 * loaded. The literals in the getters must match the builder defaults.
 */
package org.zenmerio.rvp.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Server rules, stored per world in serverconfig/ywzj_rvp-server.toml. Each getter falls back to
 * its key's default before the world's config is loaded.
 */
public final class RVP_Config {
    private static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.BooleanValue VEHICLES_BEYOND_VIEW;
    private static final ForgeConfigSpec.DoubleValue HITL_TV_BREAK_LOCK_SPEED;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        VEHICLES_BEYOND_VIEW = b.comment("Let clients that ask for it see vehicles beyond the server view distance.")
                .define("allowVehiclesBeyondViewDistance", true);
        HITL_TV_BREAK_LOCK_SPEED = b.comment("A HITL TV lock breaks on a target faster than this, in km/h; 0 turns the check off.")
                .defineInRange("hitlTvBreakLockTargetSpeedKph", 0.0, 0.0, 10000.0);
        SPEC = b.build();
    }

    private RVP_Config() {
    }

    public static void register(FMLJavaModLoadingContext context) {
        context.registerConfig(ModConfig.Type.SERVER, SPEC, "ywzj_rvp-server.toml");
    }

    public static boolean allowsVehiclesBeyondViewDistance() {
        // This is true before loading, so clients are allowed by default.
        return !SPEC.isLoaded() || VEHICLES_BEYOND_VIEW.get();
    }

    public static float getHitlTvBreakLockTargetSpeedKph() {
        // 0.0 keeps the lock-break check off until a loaded value says otherwise.
        return SPEC.isLoaded() ? HITL_TV_BREAK_LOCK_SPEED.get().floatValue() : 0.0F;
    }
}
