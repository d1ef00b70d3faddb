/*
 * Declares server-wide limits for HITL remote observation sessions as a Forge COMMON config with
 * clamped ranges, and exposes each value through a static getter. The spec is built once in the
 * static initializer, and register attaches it under its file name. Until the spec is loaded, each
 * getter returns a built-in number equal to that key's default.
 */
package org.zenmerio.rvp.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class RVP_HitlRemoteConfig {
    private static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.IntValue SESSIONS;
    private static final ForgeConfigSpec.IntValue RADIUS;
    private static final ForgeConfigSpec.IntValue RANGE;
    private static final ForgeConfigSpec.IntValue LOAD;
    private static final ForgeConfigSpec.IntValue SEND;
    private static final ForgeConfigSpec.IntValue PENDING;
    private static final ForgeConfigSpec.IntValue ENTITIES;

    static {
        // Each defineInRange gives default, minimum and maximum, and out-of-range values are held
        // to those bounds; for max_radius_chunks the default 32 is also the maximum, giving a
        // window of 65 x 65 = 4225 chunks.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        SESSIONS = b.comment("全服同时活动的 HITL 远程观察会话上限；武器还须显式 enabled=true。")
                .defineInRange("max_sessions", 1, 1, 16);
        RADIUS = b.comment("每个导弹相机的最大区块半径；方形窗口包含 (2r+1)^2 个区块。")
                .defineInRange("max_radius_chunks", 32, 2, 32);
        RANGE = b.comment("hitl_max_control_dist 的服务器上限，单位格；不等于相机窗口大小。")
                .defineInRange("max_control_distance_blocks", 4096, 16, 16384);
        LOAD = b.comment("全服每 tick 新增票据中心数。Minecraft 邻域依赖可能加载更多实际区块。")
                .defineInRange("new_chunk_tickets_per_tick", 24, 1, 32);
        SEND = b.comment("全服每 tick 首次发送的完整区块包数；原版方块/光照差量继续正常同步。")
                .defineInRange("chunk_packets_per_tick", 32, 1, 32);
        PENDING = b.comment("尚未就绪的票据中心上限；生成跟不上时暂停新增请求。")
                .defineInRange("max_pending_chunks", 64, 4, 256);
        ENTITIES = b.comment("单观察者额外同步实体上限，优先导弹与近处目标。")
                .defineInRange("max_entities_per_session", 256, 16, 1024);
        SPEC = b.build();
    }

    private RVP_HitlRemoteConfig() {
    }

    public static void register(FMLJavaModLoadingContext context) {
        context.registerConfig(ModConfig.Type.COMMON, SPEC, "ywzj_rvp-hitl-remote.toml");
    }

    /**
     * The fallback numbers in these getters repeat the defaults above, so changing a default means
     * changing it in both places to keep behaviour before and after loading the same.
     */
    public static int sessions() {
        return SPEC.isLoaded() ? SESSIONS.get() : 1;
    }

    public static int radius() {
        return SPEC.isLoaded() ? RADIUS.get() : 32;
    }

    public static int range() {
        return SPEC.isLoaded() ? RANGE.get() : 4096;
    }

    public static int load() {
        return SPEC.isLoaded() ? LOAD.get() : 24;
    }

    public static int send() {
        return SPEC.isLoaded() ? SEND.get() : 32;
    }

    public static int pending() {
        return SPEC.isLoaded() ? PENDING.get() : 64;
    }

    public static int entities() {
        return SPEC.isLoaded() ? ENTITIES.get() : 256;
    }
}
