/*
 * Drives the cockpit instrument screens on the client. On each resource reload it rescans vehicle
 * display blueprints for per-screen resolution, UV mode and scale settings, then destroys the
 * existing off-screen targets. On the next unpaused client tick it lazily creates one off-screen
 * target per ScreenKind and registers it as a texture under rvp:cockpit/<path>. Each tick it picks
 * the nearest vehicle whose collision box lies within SCREEN_RENDER_RANGE of the player and
 * redraws each screen whose interval has elapsed, dispatching to the radar, RWR or map renderer.
 * With no vehicle in range the targets are cleared once and then left idle, and when diagnostics
 * are on it also logs state and writes alternating PNG dumps.
 */
package org.zenmerio.rvp.client.cockpit;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.passenger.WarningReceiver;
import org.zenmerio.vehicle.vehicle.pojo.WarnType;

/**
 * 离屏仪表管线管理器（核心）。客户端专属。
 *
 * <p>职责：
 * <ol>
 *   <li>资源重载时解析蓝图中的屏幕配置，并销毁旧的离屏目标以便重建。</li>
 *   <li>为每种屏幕分配一个 {@link TextureTarget}，并把它包进一个 {@link AbstractTexture} 包装，
 *       按 {@link #rl(ScreenKind)} 注册，让蓝图 effect 通过 texture = "rvp:cockpit/xxx" 直接采样仪表画面。</li>
 *   <li>监听客户端 tick：依据 {@link ScreenKind#intervalTicks} 节流，决定本 tick 是否重绘某屏幕。</li>
 *   <li>重绘：通过 {@link RVP_CockpitCanvas#renderToTarget} 把仪表内容写入离屏纹理。</li>
 * </ol>
 *
 * <p>范围控制：仅驱动玩家 {@link #SCREEN_RENDER_RANGE} 格内（碰撞箱距离）最近的载具的屏幕。
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT)
public final class RVP_CockpitScreenManager {

    // ================= 屏幕分辨率（与 special_bone_effects 条目字段 ywzj_rvp_screen_size 对齐） =================
    /** 默认仪表离屏面绘制分辨率（像素边长）——未配置 ywzj_rvp_screen_size 的屏幕使用此值。 */
    public static final int SIZE = 512;

    /** 屏幕物理渲染距离（格）——屏幕仅在玩家到车体碰撞箱距离 ≤ 该值时才参与绘制。 */
    public static final double SCREEN_RENDER_RANGE = 10.0;

    // ================= 蓝图分辨率配置（资源重载时解析） =================
    /** 蓝图配置字段名（声明在 special_bone_effects[] 中每条 effect 上）。<br>
     *  含义：覆盖 {@link #SIZE} 的 RT 分辨率（单位像素边长）。<br>
     *  取值约定：≤256=256，≤512=512，否则 1024。<br>
     *  未声明 → fallback {@link #SIZE}。 */
    private static final String SCREEN_SIZE_FIELD = "ywzj_rvp_screen_size";

    // ================= 字体缩放配置（与 special_bone_effects 条目字段对齐） =================
    /** 蓝图字段名（声明在 special_bone_effects[] 中每条 effect 上）。含义：屏幕文字的全局字号倍率。
     *  取值范围：0.5 ~ 8.0（clamp）；默认 2.0。
     *  同一 resourceLocation 多 effect 单调 max-merge。 */
    private static final String TEXT_SCALE_FIELD = "ywzj_rvp_text_scale";

    // ================= 图形元素缩放配置 =================
    /** 蓝图字段：图形元素缩放倍率（声明在 special_bone_effects[] 中每条 effect 上，与 TEXT_SCALE_FIELD 平级）。<br>
     *  取值范围：0.5 ~ 8.0（clamp）；默认 1.0。<br>
     *  同一 resourceLocation 多 effect 单调 max-merge。 */
    private static final String ELEMENT_SCALE_FIELD = "ywzj_rvp_element_scale";

    /** 默认文本缩放（可由蓝图 ywzj_rvp_text_scale 覆盖，单调取最大）。 */
    private static final float TEXT_SCALE = 2.0f;

    /** 默认图形元素缩放（同 {@link #TEXT_SCALE} 的注册表 fallback 机制）。 */
    private static final float ELEMENT_SCALE = 1.0f;

    /** 屏幕类型枚举。path = 资源路径段；intervalTicks = 重绘节流间隔（游戏 tick）。 */
    public enum ScreenKind {
        //                       path        重绘间隔(tick)
        RADAR("radar", 1),
        /**
         * An interval of 1 means the screen is redrawn on every client tick that has a vehicle in
         * range.
         */
        RWR("rwr", 1),
        /** 全局小地图。 */
        MAP("map", 4);

        /**
         * Path segment under rvp:cockpit/ and the file-name prefix for PNG dumps; it must match
         * the texture string blueprints use, or their settings never apply to this screen.
         */
        final String path;
        /**
         * Minimum gap in world ticks between two redraws of this screen; for example, MAP with 4
         * redraws at ticks 100, 104, 108 and skips 101 to 103.
         */
        final int intervalTicks;

        /**
         * Enum constants are declared with their path and interval, so a new screen needs a
         * constant here plus a case in drawScreenContent and describeContent.
         */
        ScreenKind(String path, int intervalTicks) {
            this.path = path;
            this.intervalTicks = intervalTicks;
        }
    }

    /** 每屏幕分辨率注册表（蓝图 ywzj_rvp_screen_size 单调取最大）。<br>
     *  资源重载时清空并重新解析；运行时读 {@link #screenSize(net.minecraft.resources.ResourceLocation)}。<br>
     *  含义：纹理 rl → 离屏面边长（像素）。 */
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, Integer> SCREEN_SIZES = new java.util.HashMap<>();
    /** 每屏幕文本缩放注册表（蓝图 ywzj_rvp_text_scale 单调取最大）。<br>
     *  运行时读 {@link #textScale(net.minecraft.resources.ResourceLocation)}。 */
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, Float> TEXT_SCALES = new java.util.HashMap<>();
    /** 每屏幕图形元素缩放注册表（蓝图 ywzj_rvp_element_scale 单调取最大）。<br>
     *  运行时读 {@link #elementScale(net.minecraft.resources.ResourceLocation)}。 */
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, Float> ELEMENT_SCALES = new java.util.HashMap<>();
    /** 声明 ywzj_rvp_screen_uv_mode = "fill" 的屏幕纹理集合。 */
    private static final java.util.Set<net.minecraft.resources.ResourceLocation> SCREEN_FILL_UV = new java.util.HashSet<>();
    /** 查询某屏幕资源的分辨率（蓝图未声明 → 默认 {@link #SIZE}）。 */
    public static int screenSize(net.minecraft.resources.ResourceLocation rl) {
        // The value is only read when targets are created, so a changed size takes effect after
        // the reload destroys the old targets.
        return SCREEN_SIZES.getOrDefault(rl, SIZE);
    }
    /** 查询某屏幕文本缩放（蓝图未声明 → 默认 {@link #TEXT_SCALE}）。 */
    public static float textScale(net.minecraft.resources.ResourceLocation rl) {
        // Falls back to 2.0 when no blueprint effect for this texture declared a text scale.
        return TEXT_SCALES.getOrDefault(rl, TEXT_SCALE);
    }
    /** 查询某屏幕图形元素缩放（蓝图未声明 → 默认 {@link #ELEMENT_SCALE}）。 */
    public static float elementScale(net.minecraft.resources.ResourceLocation rl) {
        // Falls back to 1.0 when no blueprint effect for this texture declared an element scale.
        return ELEMENT_SCALES.getOrDefault(rl, ELEMENT_SCALE);
    }

    /** 解析蓝图 JSON 顶级 special_bone_effects，把仪表屏幕条目的分辨率、UV 模式、文本与元素缩放
     *  填入对应注册表。<br>
     *  调用环境：客户端资源重载监听。<br>
     *  边界：解析失败 / 字段缺失 / 非仪表 texture → 静默跳过，不影响其他蓝图。
     */
    private static void parseScreenSizes(net.minecraft.server.packs.resources.ResourceManager resourceManager) {
        // 重解析前清空注册表，避免上次读取残留造成重载后旧值仍生效
        SCREEN_SIZES.clear();
        // All four registries are emptied together, so a screen whose blueprint lost a field
        // reverts to its default after reload.
        SCREEN_FILL_UV.clear();
        TEXT_SCALES.clear();
        ELEMENT_SCALES.clear();
        // Any exception escaping the per-entry handling lands in the outer catch, which logs it
        // and ends the scan.
        try {
            // 扫描 display/vehicle 目录下所有蓝图
            java.util.Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonElement> blueprints =
                    org.zenmerio.vehicle.util.ResourceScanner.scanDirectory(
                            resourceManager,
                            net.minecraft.resources.FileToIdConverter.m_246568_("display/vehicle"),
                            org.zenmerio.vehicle.custom.serialize.GsonUtil.GSON
                    );
            // Each blueprint is handled independently; a malformed one is skipped by the continue
            // statements below.
            for (var entry : blueprints.entrySet()) {
                com.google.gson.JsonObject root;
                try {
                    // A blueprint whose JSON is not an object fails here and is skipped, so it
                    // cannot abort the scan of the others.
                    root = net.minecraft.util.GsonHelper.m_13918_(entry.getValue(), "rvp vehicle display");
                } catch (Exception ignored) {
                    continue;
                }
                // A blueprint without a special_bone_effects array contributes nothing.
                if (!root.has("special_bone_effects") || !root.get("special_bone_effects").isJsonArray()) continue;
                for (var el : root.getAsJsonArray("special_bone_effects")) {
                    // Non-object array elements are ignored.
                    if (!el.isJsonObject()) continue;
                    var eff = el.getAsJsonObject();
                    // 只处理 rvp:cockpit/ 路径下的仪表屏幕纹理
                    String tex = net.minecraft.util.GsonHelper.m_13851_(eff, "texture", "");
                    // Effects whose texture is missing or outside rvp:cockpit/ are skipped, so
                    // non-screen effects never reach the registries.
                    if (!isCockpitScreenTexture(net.minecraft.resources.ResourceLocation.m_135820_(tex))) continue;
                    net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.m_135820_(tex);
                    if (rl == null) continue;

                    // UV 模式：fill 时记入 SCREEN_FILL_UV
                    String uvMode = net.minecraft.util.GsonHelper.m_13851_(eff, "ywzj_rvp_screen_uv_mode", "model");
                    if ("fill".equalsIgnoreCase(uvMode)) {
                        SCREEN_FILL_UV.add(rl);
                    }

                    // 字体缩放（同一屏幕多 effect 取最大）
                    if (eff.has(TEXT_SCALE_FIELD)) {
                        // The field is present, so the value comes from the blueprint; the
                        // fallback argument is only the helper's default.
                        float s = net.minecraft.util.GsonHelper.m_13820_(eff, TEXT_SCALE_FIELD, TEXT_SCALE);
                        // Clamped into 0.5 to 8.0: 10.0 becomes 8.0 and 0.2 becomes 0.5.
                        float clamped = Math.max(0.5f, Math.min(8.0f, s));
                        // When several effects share a texture, the largest clamped value wins;
                        // effects with 1.5 and 3.0 store 3.0.
                        TEXT_SCALES.merge(rl, clamped, Math::max);
                    }
                    // 图形元素缩放（同一屏幕多 effect 取最大）
                    if (eff.has(ELEMENT_SCALE_FIELD)) {
                        float s = net.minecraft.util.GsonHelper.m_13820_(eff, ELEMENT_SCALE_FIELD, ELEMENT_SCALE);
                        float clamped = Math.max(0.5f, Math.min(8.0f, s));
                        // Merged by maximum, like the text scale.
                        ELEMENT_SCALES.merge(rl, clamped, Math::max);
                    }

                    // This check uses continue, so it comes after the UV and scale handling;
                    // moving it earlier would drop those settings for effects that declare no
                    // size.
                    if (!eff.has(SCREEN_SIZE_FIELD)) continue;
                    int raw = net.minecraft.util.GsonHelper.m_13824_(eff, SCREEN_SIZE_FIELD, SIZE);
                    // Rounds up to one of three sizes: 100 gives 256, 300 gives 512, 513 or 2000
                    // gives 1024.
                    int size = raw <= 256 ? 256 : (raw <= 512 ? 512 : 1024);
                    // Two effects declaring 256 and 1024 for the same texture leave 1024.
                    SCREEN_SIZES.merge(rl, size, Math::max);
                }
            }
        } catch (Exception ex) {
            // 解析失败时所有屏幕按默认 SIZE 渲染（不阻断其他蓝图加载）
            RVP_CockpitDiag.log("屏幕分辨率配置解析失败（按默认 " + SIZE + " 执行）: " + ex);
        }
    }

    /** 每种屏幕一个离屏帧缓冲；懒创建于首次客户端 tick。 */
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, TextureTarget> TARGETS
            = new java.util.HashMap<>();
    /** 每种屏幕上次重绘的时间戳（游戏 tick），用于节流。 */
    private static final java.util.Map<ScreenKind, Long> LAST_RENDER = new java.util.HashMap<>();
    /** RT 一次性注册完成标记（资源重载时失效重建）。 */
    private static boolean registered = false;
    /** 空闲消隐标记：无载具时 RT 只清空一次，其后 onClientTick 直接跳过清屏。
     *  <p>重置点：资源重载，或再次出现可驱动的载具。
     *  <p>取值：true=本轮消隐已完成；false=尚未消隐。 */
    private static boolean idleFilled = false;

    /** 状态诊断：上次打印状态的 tick，Long.MIN_VALUE 表示下次立即打印。<br>
     *  含义：控制日志频率，避免每 tick 状态行刷屏。 */
    private static long lastDiagTick = Long.MIN_VALUE;

    // ================= 黑匣子/PNG dump =================
    /** 上次写 PNG dump 的 wall-clock ms（按 ScreenKind 索引）。 */
    private static final java.util.Map<ScreenKind, Long> LAST_DUMP = new java.util.HashMap<>();
    /** PNG dump 槽位轮转标记（0↔1 互切）：用于覆盖模式写 <path>_<0|1>.png。 */
    private static int dumpSlot = 0;

    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private RVP_CockpitScreenManager() {
    }

    /** 懒注册：为每种屏幕创建离屏帧缓冲、注册对应纹理 rl。注册后不再重复执行。 */
    private static void ensureRegistered(Minecraft mc) {
        // Runs once per registration cycle; the reload listener clears the flag to force
        // recreation.
        if (registered) return;
        // Creates one target per ScreenKind, keyed by the same location that blueprints reference
        // as a texture.
        for (ScreenKind kind : ScreenKind.values()) {
            net.minecraft.resources.ResourceLocation rl = rl(kind);
            // The size comes from the registry parsed at the last reload, or 512 when none was
            // declared.
            int size = screenSize(rl);
            TextureTarget target = RVP_CockpitCanvas.createTarget(size);
            // 初始填暗蓝底（α=0），避免首帧采样未定义内容
            target.m_83931_(0.04f, 0.05f, 0.06f, 0.0f);
            target.m_83954_(Minecraft.f_91002_);
            target.m_83970_();
            // 包装成 AbstractTexture 注册，texture manager 才能绑定 target id
            AbstractTexture wrapper = new AbstractTexture() {
                // Binding uses the target's own texture id, so sampling this registered texture
                // reads whatever was last drawn into the target.
                @Override
                public void m_117966_() {
                    // The raw GL call binds the id regardless of cached state, and the
                    // GlStateManager call records it in the state manager's cache.
                    int id = target.m_83975_();
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
                    GlStateManager._bindTexture(id);
                }

                @Override
                public void m_6704_(net.minecraft.server.packs.resources.ResourceManager rm) { /* 纹理内容由离屏渲染写入，无需加载 */ }
            };
            // Registering under the rvp:cockpit location lets blueprint effects sample the target
            // by name.
            mc.m_91097_().m_118495_(rl, wrapper);
            TARGETS.put(rl, target);
        }
        // Set only after every kind has been created and registered.
        registered = true;
    }

    /** 资源重载（F3+T / 换包）：先解析蓝图屏幕配置（写入 SCREEN_SIZES 等），
     *  再销毁所有 RT，下个 tick 按解析出的尺寸重建。 */
    @SubscribeEvent
    public static void onRegisterClientReloadListeners(net.minecraftforge.client.event.RegisterClientReloadListenersEvent event) {
        // The listener runs on each resource reload, re-parsing blueprints before resetting
        // targets so recreated targets pick up the new sizes.
        event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener) resourceManager -> {
            // 1. 重扫蓝图屏幕配置
            parseScreenSizes(resourceManager);
            // 2. 所有 RT 就地失效：销毁离屏纹理 + 清空渲染缓存，registered=false 触发 ensureRegistered
            //    在下一个 tick 按新注册表重新创建分辨率正确的 RT
            for (TextureTarget target : TARGETS.values()) {
                // Each destroy is wrapped on its own, so one failure does not stop the remaining
                // targets from being released.
                try {
                    target.m_83930_();
                } catch (Exception ignored) {
                }
            }
            // Clearing the map leaves getScreenTarget returning null until ensureRegistered runs
            // again.
            TARGETS.clear();
            // With the timestamps gone, every screen redraws on its first tick after recreation.
            LAST_RENDER.clear();
            // Resetting this lets the idle clear run again on the new targets if no vehicle is in
            // range.
            idleFilled = false;
            registered = false;
            RVP_CockpitDiag.log("资源重载：离屏 RT 与注册状态已重置（下个 tick 重新创建）");
        });
    }

    /** 本地玩家所在载具：优先取武器单元所属载具（{@link WeaponUnit#getVehicle()}），
     *  为空时回退到 {@link LocalVehiclePlayer#vehicle}。 */
    private static AbstractVehicle resolveLocalVehicle() {
        // Returns null when no local vehicle player exists.
        LocalVehiclePlayer lvp = LocalVehiclePlayer.instance;
        if (lvp == null) return null;
        WeaponUnit wu = lvp.getWeaponUnit();
        // A weapon unit without a vehicle, or no weapon unit at all, falls back to the player's
        // own vehicle field.
        AbstractVehicle v = (wu != null) ? wu.getVehicle() : null;
        return (v != null) ? v : lvp.vehicle;
    }

    /** 判断车辆是否处于仪表屏幕渲染区内。<br>
     *  判定：玩家位置到载具碰撞箱的最近距离平方 ≤ {@link #SCREEN_RENDER_RANGE}²。<br>
     *  边界：载具或玩家为 null → false。 */
    public static boolean isScreenRenderTarget(AbstractVehicle av) {
        // Checks the same range rule as resolveScreenVehicle, but for a given vehicle rather than
        // choosing the nearest.
        if (av == null) return false;
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (player == null) return false;
        double range = SCREEN_RENDER_RANGE;
        // 用碰撞箱最近点距离而非中心距离：大型载具两端离玩家可能较远
        return av.m_20191_().m_272282_(player.m_20182_()) <= range * range;
    }

    /** 仪表内容源：玩家 {@link #SCREEN_RENDER_RANGE} 格内（碰撞箱距离）最近的载具；无则 null。 */
    private static AbstractVehicle resolveScreenVehicle() {
        net.minecraft.client.Minecraft mcVeh = net.minecraft.client.Minecraft.m_91087_();
        // Returns null while no level or player is loaded.
        if (mcVeh.f_91073_ == null || mcVeh.f_91074_ == null) return null;
        AbstractVehicle best = null;
        // Starting bestD at the squared range makes vehicles beyond range impossible to select.
        double bestD = SCREEN_RENDER_RANGE * SCREEN_RENDER_RANGE;
        for (net.minecraft.world.entity.Entity e : mcVeh.f_91073_.m_104735_()) {
            if (!(e instanceof AbstractVehicle v)) continue;
            // 碰撞箱最近点距离（与 isScreenRenderTarget 对齐）
            double d = v.m_20191_().m_272282_(mcVeh.f_91074_.m_20182_());
            // Because the test is <=, a vehicle exactly at range qualifies, and on equal distance
            // the one iterated later replaces the earlier.
            if (d <= bestD) { bestD = d; best = v; }
        }
        return best;
    }

    /** 调试：扫描客户端实体列表收集近距载具（仅拼诊断串）。 */
    private static String nearbyVehicles(net.minecraft.client.Minecraft mcVeh) {
        // Returns the literal "无" when nothing is loaded or no vehicle is in range, so the log
        // line is never empty.
        if (mcVeh.f_91073_ == null || mcVeh.f_91074_ == null) return "无";
        StringBuilder sb = new StringBuilder();
        for (net.minecraft.world.entity.Entity e : mcVeh.f_91073_.m_104735_()) {
            if (e instanceof AbstractVehicle av) {
                // Unlike the selection code this takes the square root, so the printed value and
                // the range test are in blocks.
                double d = Math.sqrt(av.m_20191_().m_272282_(mcVeh.f_91074_.m_20182_()));
                if (d <= SCREEN_RENDER_RANGE) {
                    sb.append('#').append(av.m_19879_()).append(' ').append(av.getVehicleId())
                      .append(' ').append(String.format(java.util.Locale.ROOT, "%.1fm", d)).append(" | ");
                }
            }
        }
        return sb.length() == 0 ? "无" : sb.toString();
    }

    /** 取某屏幕纹理 rl（与蓝图 JSON effect 中 texture 字段同值）。 */
    public static net.minecraft.resources.ResourceLocation rl(ScreenKind kind) {
        // For example MAP maps to rvp:cockpit/map.
        return new net.minecraft.resources.ResourceLocation("rvp", "cockpit/" + kind.path);
    }

    /** 取某屏幕的 TextureTarget（未注册时为 null）。 */
    public static TextureTarget getScreenTarget(net.minecraft.resources.ResourceLocation rl) {
        return TARGETS.get(rl);
    }

    /** 判断某个纹理 ResourceLocation 是否属于仪表屏幕纹理命名空间（rvp:cockpit/*）。<br>
     *  不校验注册表，蓝图新增屏幕纹理时无需改代码。 */
    public static boolean isCockpitScreenTexture(net.minecraft.resources.ResourceLocation texture) {
        // Any path under cockpit/ passes, including one that matches no ScreenKind; such a texture
        // gets no target from this class.
        return texture != null
                && "rvp".equals(texture.m_135827_())
                && texture.m_135815_().startsWith("cockpit/");
    }

    /** 判断屏幕纹理是否配置为 fill UV 模式。 */
    public static boolean isFillUvMode(net.minecraft.resources.ResourceLocation texture) {
        // Membership comes from the last parse, so the answer can change after a reload.
        return texture != null && SCREEN_FILL_UV.contains(texture);
    }

    /** 客户端 tick：注册纹理 → 选取内容源载具 → 按节流策略重绘各屏幕。<br>
     *  各屏幕按 {@link ScreenKind#intervalTicks} 独立节流。<br>
     *  诊断开启时：每 20 tick（追踪期间每 tick）打印状态行；每屏每 2 秒写一次 PNG dump 与其 md5。 */
    @SubscribeEvent
    public static void onClientTick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick rather than twice.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Nothing is drawn without a level or while the game is paused; registration is deferred
        // until both conditions allow it.
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        ensureRegistered(mc);
        // ===== 状态诊断（每 20 tick 一行；追踪期间每 tick 一行）=====
        if (RVP_CockpitDiag.isEnabled()) {
            // Diagnostic throttling uses world time: the first call prints immediately because of
            // the MIN_VALUE sentinel, later ones every 20 ticks unless tracing is on.
            long nowTick = mc.f_91073_.m_46467_();
            if (lastDiagTick == Long.MIN_VALUE || RVP_CockpitDiag.isTracing()
                    || nowTick - lastDiagTick >= 20) {
                lastDiagTick = nowTick;
                LocalVehiclePlayer lvpDiag = LocalVehiclePlayer.instance;
                AbstractVehicle vDiag = resolveLocalVehicle();
                AbstractVehicle screenDiagVeh = resolveScreenVehicle();
                RVP_CockpitDiag.log("状态"
                        + " lvp=" + (lvpDiag != null)
                        + " onVehicle=" + (lvpDiag != null && lvpDiag.onVehicle())
                        + " lvpVehicle=" + (lvpDiag != null ? lvpDiag.vehicle : null)
                        + " 武器站载具=" + (lvpDiag != null && lvpDiag.getWeaponUnit() != null ? lvpDiag.getWeaponUnit().getVehicle() : null)
                        + " 解析载具=" + (vDiag != null ? vDiag.getVehicleId() : null)
                        + " 原版乘坐=" + (mc.f_91074_ != null ? mc.f_91074_.m_20202_() : null)
                        + " 屏内容源=" + (screenDiagVeh != null ? screenDiagVeh.getVehicleId() : null)
                        + " 席位=" + (lvpDiag != null && lvpDiag.seat != null ? "#" + lvpDiag.seat.seatIndex : "无")
                        + " 接收器=" + (vDiag != null && vDiag.warningReceiver != null)
                        + " 服务端实体=" + (lvpDiag != null ? lvpDiag.serverEntities.size() : -1)
                        + " 导弹表=" + (lvpDiag != null ? lvpDiag.missiles.size() : -1)
                        + " registered=" + registered);
                // 近旁载具清单
                RVP_CockpitDiag.log("近旁载具=" + nearbyVehicles(mc));
                RVP_CockpitDiag.heartbeat(nowTick, vDiag);
                RVP_CockpitDiag.tickTrace();
            }
        }
        // 屏幕内容源：渲染距离内最近的载具
        AbstractVehicle v = resolveScreenVehicle();
        // The local vehicle and the screen source can differ, as when the player stands next to a
        // vehicle without riding it, so both are passed.
        RVP_CockpitDiag.tickBlackbox(resolveLocalVehicle(), v);
        long now = mc.f_91073_.m_46467_();

        // With no vehicle in range the screens are cleared once and the tick ends without drawing.
        if (v == null) {
            if (!idleFilled) {
                // 无载具时把所有屏幕清回暗蓝底（α=0），只做一次
                for (ScreenKind k : ScreenKind.values()) {
                    // Targets that do not exist yet are skipped.
                    TextureTarget tgt = TARGETS.get(rl(k));
                    if (tgt != null) {
                        tgt.m_83931_(0.04f, 0.05f, 0.06f, 0.0f);
                        tgt.m_83954_(net.minecraft.client.Minecraft.f_91002_);
                    }
                }
                idleFilled = true;
                // Clearing timestamps makes all screens redraw at once when a vehicle next comes
                // into range.
                LAST_RENDER.clear();
            }
            return;
        }
        // Resetting the flag lets the idle clear run again the next time the vehicle leaves range.
        idleFilled = false;

        for (ScreenKind kind : ScreenKind.values()) {
            long last = LAST_RENDER.getOrDefault(kind, Long.MIN_VALUE);
            // The MIN_VALUE check avoids computing now minus MIN_VALUE, which overflows to a
            // negative value that would look too recent and block the first draw.
            if (last != Long.MIN_VALUE && now - last < kind.intervalTicks) continue;
            // The timestamp is stored before drawing, so a failed draw still waits a full interval
            // before retrying.
            LAST_RENDER.put(kind, now);
            net.minecraft.resources.ResourceLocation tex = rl(kind);
            TextureTarget target = TARGETS.get(tex);
            // 每次重绘记录当前内容快照
            RVP_CockpitDiag.noteDraw(kind.path, now, describeContent(kind, v));
            // Scales are read per redraw and captured as finals for the drawing callback.
            final float tScale = textScale(tex);
            final float eScale = elementScale(tex);
            RVP_CockpitCanvas.renderToTarget(
                    target,
                    kind.path,
                    (g, w, h) -> drawScreenContent(g, w, h, kind, v, tScale, eScale));
            // ===== 黑匣子：PNG dump + md5（每屏 2 秒一次）=====
            long wallMs = System.currentTimeMillis();
            long lastDump = LAST_DUMP.getOrDefault(kind, Long.MIN_VALUE);
            // Dumps are throttled by wall-clock time rather than ticks: at most one per screen
            // every 2000 ms, the first one immediately.
            if (RVP_CockpitDiag.isEnabled() && (lastDump == Long.MIN_VALUE || wallMs - lastDump >= 2000)) {
                LAST_DUMP.put(kind, wallMs);
                // The slot is one counter shared by all kinds, so the suffix a kind gets depends
                // on dump order; with all three dumping in the same tick they get 1, 0, 1.
                dumpSlot = (dumpSlot + 1) % 2;
                try {
                    // Dumps go into a rvp_cockpit_dump folder beside the diagnostic file, created
                    // when absent.
                    java.io.File dir = RVP_CockpitDiag.DIAG_FILE.getParent().resolve("rvp_cockpit_dump").toFile();
                    java.nio.file.Files.createDirectories(dir.toPath());
                    java.nio.file.Path png = dir.toPath().resolve(kind.path + "_" + dumpSlot + ".png");
                    RVP_CockpitCanvas.dumpTargetPNG(target, png.toFile());
                    // The md5 of the written file is recorded so unchanged dumps can be spotted
                    // across runs.
                    String md5 = RVP_CockpitDiag.md5Of(png);
                    RVP_CockpitDiag.noteDump(kind.path, md5);
                } catch (Exception dumpEx) {
                    // dump 失败不影响渲染主线
                    RVP_CockpitDiag.log("PNG dump 失败: " + dumpEx);
                }
            }
        }
    }

    /** 按屏幕类型分派到对应渲染器。 */
    private static void drawScreenContent(net.minecraft.client.gui.GuiGraphics g,
                                          int w, int h, ScreenKind sk, net.minecraft.world.entity.Entity ve,
                                          float tScale, float eScale) {
        // The callers here pass the vehicle chosen by resolveScreenVehicle, so the cast holds for
        // them.
        AbstractVehicle v = (AbstractVehicle) ve;
        switch (sk) {
            case RADAR -> RVP_RadarScreenRenderer.render(g, w, h, v, tScale, eScale);
            case RWR   -> RVP_RwrScreenRenderer.render(g, w, h, v, tScale, eScale);
            case MAP   -> RVP_MapScreenRenderer.render(g, w, h, v, tScale, eScale);
        }
    }

    /** 诊断用内容签名：统计当前屏幕数据源的摘要（雷达探测数 / 告警分类计数 / 地图描述）。<br>
     *  仅统计，不触任何渲染状态；异常时返回异常描述。 */
    private static String describeContent(ScreenKind kind, AbstractVehicle v) {
        try {
            return switch (kind) {
                case RADAR -> {
                    // Uses the same radar choice as the drawing code, so the count matches what
                    // the radar screen shows.
                    org.zenmerio.vehicle.vehicle.part.RadarUnit ru = mainRadarUnit(v);
                    HashMap<Integer, org.zenmerio.vehicle.vehicle.part.RadarUnit.DetectedObject> det
                            = ru != null ? ru.getDetectedEntities() : null;
                    int cnt = det != null ? det.size() : 0;
                    // A missing radar reads "无雷达", while a radar with no detections reads 0.
                    yield "探测=" + (det == null ? "无雷达" : String.valueOf(cnt));
                }
                case RWR -> {
                    // 按告警类型分类计数
                    WarningReceiver rwr = v.warningReceiver;
                    if (rwr == null) yield "无接收器";
                    int msl = 0, lock = 0, search = 0;
                    // Targets of other warning types count toward the total but toward none of the
                    // three buckets; one launch and two locks give "威胁=3 MSL=1 LOCK=2 SEARCH=0".
                    for (WarningReceiver.WarnTarget t : rwr.targets.values()) {
                        WarnType wt = t.warnType();
                        if (wt == WarnType.MISSILE_LAUNCH) msl++;
                        else if (wt == WarnType.RADAR_LOCK) lock++;
                        else if (wt == WarnType.RADAR_SEARCH) search++;
                    }
                    yield "威胁=" + rwr.targets.size()
                            + " MSL=" + msl + " LOCK=" + lock + " SEARCH=" + search;
                }
                case MAP -> RVP_MapScreenRenderer.describe(v);
            };
        } catch (Throwable t) {
            return "签名异常 " + t;
        }
    }

    /** 当前本地玩家的武器单元（无则 null）。 */
    static WeaponUnit currentWeaponUnit() {
        // Returns null when no local vehicle player exists.
        LocalVehiclePlayer lvp = LocalVehiclePlayer.instance;
        return lvp != null ? lvp.getWeaponUnit() : null;
    }

    /** 载具的主雷达单元：优先本地玩家操控的武器单元的主雷达，其次任一武器单元的主雷达，
     *  最后回退到第一个雷达部件。 */
    static org.zenmerio.vehicle.vehicle.part.RadarUnit mainRadarUnit(AbstractVehicle v) {
        if (v == null) return null;
        net.minecraft.client.player.LocalPlayer lp = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        // The unit the local player operates on this vehicle wins only if it has a main radar;
        // otherwise the part scan decides.
        if (lp != null && v.getOwnOperatorUnit(lp) instanceof WeaponUnit army
                && army.getMainRadarUnit() != null) return army.getMainRadarUnit();
        org.zenmerio.vehicle.vehicle.part.RadarUnit fallback = null;
        for (org.zenmerio.vehicle.vehicle.part.PartUnit<?> pu : v.getPartUnits()) {
            if (pu instanceof WeaponUnit w && w.getMainRadarUnit() != null) return w.getMainRadarUnit();
            // The first plain radar part is kept only as a fallback; for parts [radar A, weapon
            // unit B whose main radar is C], C is returned.
            if (fallback == null && (Object) pu instanceof org.zenmerio.vehicle.vehicle.part.RadarUnit r) fallback = r;
        }
        return fallback;
    }

    /** 载具的主武器单元：优先本地玩家操控的武器单元，其次第一个武器单元部件。 */
    static WeaponUnit mainWeaponUnit(AbstractVehicle v) {
        if (v == null) return null;
        net.minecraft.client.player.LocalPlayer lp = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        // The operated unit is used only when it is a weapon unit; otherwise the first weapon unit
        // in part order is returned, or null when there is none.
        if (lp != null && v.getOwnOperatorUnit(lp) instanceof WeaponUnit army) return army;
        for (org.zenmerio.vehicle.vehicle.part.PartUnit<?> pu : v.getPartUnits())
            if (pu instanceof WeaponUnit w) return w;
        return null;
    }

}
