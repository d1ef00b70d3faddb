/*
 * Defines the client-side lighting settings as a Forge config spec, registers it under its own
 * client TOML file and exposes static getters for the rendering code. The spec is built once in
 * the static initializer; every getter first checks CLIENT_SPEC.isLoaded() and returns a
 * hard-coded fallback until Forge has loaded the file. Most fallbacks are off, while plume, bloom
 * and jammer glow fall back to on. The screen, bloom, missile-halo and air-burst getters pass the
 * configured value as the default to RVP_LightRuntimeTuning.getOrDefault. Distance and intensity
 * are multiplied by runtime tuning factors. The block-light values are fixed constants that do not
 * appear in the file.
 */
package org.zenmerio.rvp.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.zenmerio.rvp.light.RVP_LightRuntimeTuning;

public final class RVP_LightingConfig {
    /**
     * Built once in the static block; getters read the values behind it only after isLoaded() is
     * true, because reading them before the file is loaded is not relied on here.
     */
    private static final ForgeConfigSpec CLIENT_SPEC;

    /**
     * Not written to the TOML file, so the block-light feature stays off and its count and
     * lifetime stay fixed whatever the user configures; exposed through the three getters at the
     * end of the class.
     */
    private static final boolean P5_ENABLED = false;
    private static final int MAX_BLOCK_LIGHT_COUNT = 32;
    private static final int MAX_BLOCK_LIGHT_LIFETIME = 10;

    private static final ForgeConfigSpec.BooleanValue SCREEN_LIGHT;
    private static final ForgeConfigSpec.BooleanValue EXPLOSION_LIGHT;
    private static final ForgeConfigSpec.BooleanValue MUZZLE_LIGHT;
    private static final ForgeConfigSpec.BooleanValue ENGINE_LIGHT;
    private static final ForgeConfigSpec.BooleanValue EXPLOSION_CORE;
    private static final ForgeConfigSpec.BooleanValue EXPLOSION_HALO;
    private static final ForgeConfigSpec.BooleanValue SKY_SCATTER;
    private static final ForgeConfigSpec.BooleanValue SMOKE_LIGHT;
    private static final ForgeConfigSpec.BooleanValue PLUME;
    private static final ForgeConfigSpec.BooleanValue BLOOM;
    private static final ForgeConfigSpec.BooleanValue MISSILE_HALO;
    private static final ForgeConfigSpec.BooleanValue EO_JAMMER_GLOW;
    private static final ForgeConfigSpec.BooleanValue VOLUMETRIC;
    private static final ForgeConfigSpec.IntValue MAX_LIGHTS;
    private static final ForgeConfigSpec.DoubleValue MAX_DISTANCE;
    private static final ForgeConfigSpec.DoubleValue INTENSITY;
    private static final ForgeConfigSpec.DoubleValue AIR_BURST_CLEARANCE;
    private static final ForgeConfigSpec.BooleanValue SOURCE_VEHICLE_OCCLUDES_OWN_LIGHT;

    static {
        ForgeConfigSpec.Builder client = new ForgeConfigSpec.Builder();
        // Master switch, defined false; screenEnabled combines it with the runtime global enabled
        // parameter.
        SCREEN_LIGHT = client.comment(
                        "屏幕空间照亮总开关，默认关闭：关闭后爆炸/炮口/发动机不再照亮环境，烟雾不再受光，天空不再被染亮，白热核心与各类光晕也一并停止。",
                        "分项开关见下方同名条目，默认同样关闭；粒子、喷焰与声音不受影响。",
                        "光电干扰机玻片不再例外：照亮关闭时它只保留模型自身的红光，不再提供光晕与周围照亮；夜视仪下仍会高亮。")
                .define("screenLight", false);
        EXPLOSION_LIGHT = client.comment("爆炸照亮：关闭后爆炸不再照亮地面/墙面/实体，粒子、烟雾与声音照常。默认关闭。")
                .define("explosionLight", false);
        MUZZLE_LIGHT = client.comment("炮口照亮：关闭后开火不再照亮周围环境。默认关闭。")
                .define("muzzleLight", false);
        ENGINE_LIGHT = client.comment(
                        "发动机照亮：关闭后飞行中的导弹不再照亮周围墙面与烟雾；核心喷焰不受影响。",
                        "默认关闭：屏幕空间发动机照亮开销大，需要时手动开启。")
                .define("engineLight", false);
        EXPLOSION_CORE = client.comment("爆炸白热核心：炸点的圆形高亮核心；关闭后只保留照亮与光晕。默认关闭。")
                .define("explosionCore", false);
        EXPLOSION_HALO = client.comment("爆炸广域光晕：炸点周围的世界空间光晕，需要 bloom 才能显示。默认关闭。")
                .define("explosionHalo", false);
        SKY_SCATTER = client.comment("天空散射：爆炸把整片夜空染亮；关闭后天空像素完全不受爆炸光影响。默认关闭。")
                .define("skyScatter", false);
        SMOKE_LIGHT = client.comment("烟雾与炮口特殊贴图受光：关闭后烟雾贴图不再接收环境光。默认关闭。")
                .define("smokeLight", false);
        // One of the few toggles defined true, and plumeEnabled also falls back to true before the
        // file loads.
        PLUME = client.comment("程序喷焰：导弹尾部的定向喷流，独立于八灯预算与观察距离；关闭后回到旧尾焰粒子。")
                .define("plume", true);
        BLOOM = client.comment("半分辨率亮部光晕；关闭不影响基础受光，所有光晕（含干扰机玻片光晕）都不再显示。")
                .define("bloom", true);
        MISSILE_HALO = client.comment("导弹发动机的广域外圈橙晕；关闭只去掉外圈，发动机表面照亮由 engineLight 控制。默认关闭。")
                .define("missileHalo", false);
        EO_JAMMER_GLOW = client.comment(
                        "光电干扰机玻片在夜间/暗处乘红色并发光；关闭后玻片完全保持原贴图。",
                        "玻片骨骼与对应干扰模块由 display JSON 的 eo_jammer_glow 指定。")
                .define("eoJammerGlow", true);
        VOLUMETRIC = client.comment("允许代码预设中的球形空气散射，默认关闭；不读取武器 JSON 光源配置。")
                .define("volumetric", false);
        // Upper bound equals the default, so 8 is both the default and the ceiling; 0 turns lights
        // off per its comment.
        MAX_LIGHTS = client.comment("每帧光源上限，0 关闭。默认 8。")
                .defineInRange("maxLights", 8, 0, 8);
        // Lower bound is 16 here, but maxDistance() can still return less after runtime scaling,
        // down to 1.
        MAX_DISTANCE = client.comment("光源最大观察距离，单位格。默认 256；旧配置文件需手动改成同一数值。")
                .defineInRange("maxDistance", 256.0, 16.0, 32768.0);
        INTENSITY = client.comment("屏幕光强度倍率，0 关闭。")
                .defineInRange("intensity", 1.0, 0.0, 2.0);
        // 0 is the documented no-limit value; the range allows clearances up to 32768.
        AIR_BURST_CLEARANCE = client.comment(
                        "空中起爆离地高度门槛，单位格；默认 100，0 表示不限制（贴地爆炸也生成爆炸光源）。",
                        "服务端只下发爆心离地高度，是否建灯由本客户端门槛决定；只影响爆炸屏幕光源，粒子与声音不受影响。")
                .defineInRange("airBurstClearance", 100.0, 0.0, 32768.0);
        SOURCE_VEHICLE_OCCLUDES_OWN_LIGHT = client.comment(
                        "发光载具自己的结构盒是否遮挡它的持续光。",
                        "默认关闭：玻片灯可能位于车体盒内；其它载具与方块仍正常参与遮挡。")
                .define("sourceVehicleOccludesOwnLight", false);
        // Must run after every define call, since the builder only captures entries defined before
        // build().
        CLIENT_SPEC = client.build();
    }

    private RVP_LightingConfig() { }

    /**
     * Must be called during mod setup; until Forge loads this CLIENT file, every getter returns
     * its fallback.
     */
    public static void register(ModLoadingContext context) {
        context.registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC, "ywzj_rvp-lighting-client.toml");
    }

    /**
     * The boolean is turned into 1.0 or 0.0 as the default, and only an exact 1.0 result counts as
     * enabled, so a tuned value such as 0.5 reads as off.
     */
    public static boolean screenEnabled() {
        return RVP_LightRuntimeTuning.getOrDefault(
                RVP_LightRuntimeTuning.Group.global, RVP_LightRuntimeTuning.Parameter.enabled,
                configuredScreenEnabled() ? 1.0F : 0.0F) == 1.0F;
    }

    public static boolean bloomEnabled() {
        return RVP_LightRuntimeTuning.getOrDefault(
                RVP_LightRuntimeTuning.Group.bloom, RVP_LightRuntimeTuning.Parameter.enabled,
                configuredBloomEnabled() ? 1.0F : 0.0F) == 1.0F;
    }

    /**
     * Before the file loads this is false, matching the define default.
     */
    public static boolean configuredScreenEnabled() {
        return CLIENT_SPEC.isLoaded() && SCREEN_LIGHT.get();
    }

    /**
     * Inverted guard: bloom counts as on until the loaded config says otherwise.
     */
    public static boolean configuredBloomEnabled() {
        return !CLIENT_SPEC.isLoaded() || BLOOM.get();
    }

    /** 配置面板启动状态；运行时开关以 {@link RVP_LightRuntimeTuning} 为准。 */
    public static boolean configuredMissileHaloEnabled() {
        return CLIENT_SPEC.isLoaded() && MISSILE_HALO.get();
    }

    /**
     * Reads the engine group's enabled parameter, so the runtime engine switch governs only this
     * outer halo and not engineLightEnabled.
     */
    public static boolean missileHaloEnabled() {
        return RVP_LightRuntimeTuning.getOrDefault(
                RVP_LightRuntimeTuning.Group.engine, RVP_LightRuntimeTuning.Parameter.enabled,
                configuredMissileHaloEnabled() ? 1.0F : 0.0F) == 1.0F;
    }

    public static boolean explosionLightEnabled() { return enabledByDefault(EXPLOSION_LIGHT); }
    public static boolean muzzleLightEnabled() { return enabledByDefault(MUZZLE_LIGHT); }

    public static boolean engineLightEnabled() { return enabledByDefault(ENGINE_LIGHT); }
    public static boolean explosionCoreEnabled() { return enabledByDefault(EXPLOSION_CORE); }
    public static boolean explosionHaloEnabled() { return enabledByDefault(EXPLOSION_HALO); }
    public static boolean skyScatterEnabled() { return enabledByDefault(SKY_SCATTER); }

    public static boolean smokeLightEnabled() { return enabledByDefault(SMOKE_LIGHT); }
    /**
     * Falls back to true, unlike the enabledByDefault toggles, matching plume's define default.
     */
    public static boolean plumeEnabled() { return !CLIENT_SPEC.isLoaded() || PLUME.get(); }

    /**
     * No range is applied after tuning, so a runtime value outside 0..32768 passes through as
     * returned.
     */
    public static float airBurstClearance() {
        return RVP_LightRuntimeTuning.getOrDefault(
                RVP_LightRuntimeTuning.Group.global,
                RVP_LightRuntimeTuning.Parameter.airBurstClearance,
                configuredAirBurstClearance());
    }

    /**
     * The 100 fallback matches the define default; the double is narrowed to float for the tuning
     * call.
     */
    public static float configuredAirBurstClearance() {
        return CLIENT_SPEC.isLoaded() ? AIR_BURST_CLEARANCE.get().floatValue() : 100.0F;
    }

    /**
     * Returns false until the spec loads, which agrees with the false define default of every
     * toggle routed through it.
     */
    private static boolean enabledByDefault(ForgeConfigSpec.BooleanValue key) {
        return CLIENT_SPEC.isLoaded() && key.get();
    }
    /**
     * Falls back to true before load, matching its define default.
     */
    public static boolean eoJammerGlowEnabled() { return !CLIENT_SPEC.isLoaded() || EO_JAMMER_GLOW.get(); }
    public static boolean volumetricEnabled() { return CLIENT_SPEC.isLoaded() && VOLUMETRIC.get(); }
    /**
     * The fallback of 8 mirrors the default and upper bound of maxLights.
     */
    public static int maxLights() { return CLIENT_SPEC.isLoaded() ? MAX_LIGHTS.get() : 8; }
    /**
     * Configured distance times distanceScale, clamped to 1..32768: 256 × 2 = 512; 256 × 200 =
     * 51200 clamps to 32768; a scale of 0 gives 0, which clamps to 1.
     */
    public static double maxDistance() {
        return Math.max(1.0, Math.min(32768.0,
                (CLIENT_SPEC.isLoaded() ? MAX_DISTANCE.get() : 256.0)
                        * RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.global,
                RVP_LightRuntimeTuning.Parameter.distanceScale)));
    }
    /**
     * Not clamped: a configured 2.0 with brightness 1.5 returns 3.0, above the config's own 0..2
     * range.
     */
    public static float intensity() {
        return (CLIENT_SPEC.isLoaded() ? INTENSITY.get().floatValue() : 1.0F)
                * RVP_LightRuntimeTuning.get(RVP_LightRuntimeTuning.Group.global,
                RVP_LightRuntimeTuning.Parameter.brightness);
    }
    public static boolean sourceVehicleOccludesOwnLight() {
        return CLIENT_SPEC.isLoaded() && SOURCE_VEHICLE_OCCLUDES_OWN_LIGHT.get();
    }
    public static boolean blockLightEnabled() { return P5_ENABLED; }
    public static int maxBlockLights() { return MAX_BLOCK_LIGHT_COUNT; }
    public static int maxBlockLifetime() { return MAX_BLOCK_LIGHT_LIFETIME; }
}
