// Stand-in for the vehicle mod's AllConfigs (ywzj_vehicle): the common config values, built on a ForgeConfigSpec.
package org.zenmerio.vehicle.all;

import net.minecraftforge.common.ForgeConfigSpec;

public class AllConfigs {
    private static final ForgeConfigSpec COMMON_SPEC;
    public static final CommonConfig common;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        common = new CommonConfig(builder);
        COMMON_SPEC = builder.build();
    }

    /** Host side: the vehicle mod's start registers its COMMON config (ywzj_vehicle-common.toml). */
    public static void register(net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext context) {
        context.registerConfig(net.minecraftforge.fml.config.ModConfig.Type.COMMON, COMMON_SPEC);
    }

    /** Plain: the vehicle mod re-reads its external config files here; nothing is read. */
    public static void loadExternal() { }

    public static class CommonConfig {
        public final ForgeConfigSpec.BooleanValue overload;
        public final ForgeConfigSpec.DoubleValue overloadCapacityMultiplier;
        public final ForgeConfigSpec.IntValue aerobaticSmokeR;
        public final ForgeConfigSpec.IntValue aerobaticSmokeG;
        public final ForgeConfigSpec.IntValue aerobaticSmokeB;

        CommonConfig(ForgeConfigSpec.Builder builder) {
            overload = builder.define("overload", true);
            overloadCapacityMultiplier = builder.defineInRange("overloadCapacityMultiplier", 1.0D, 0.0D, 100.0D);
            aerobaticSmokeR = builder.defineInRange("aerobaticSmokeR", 255, 0, 255);
            aerobaticSmokeG = builder.defineInRange("aerobaticSmokeG", 255, 0, 255);
            aerobaticSmokeB = builder.defineInRange("aerobaticSmokeB", 255, 0, 255);
        }
    }
}
