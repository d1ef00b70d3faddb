/*
 * Rebuilds the RVP add-on caches from the JSON files under the vehicles resource directory. This
 * happens on each data reload, and also on demand through reloadFrom. A static handler registers
 * the single INSTANCE with the reload event, and the scanned id-to-JSON map reaches
 * applyFromJsonMap through m_5787_. applyFromJsonMap clears several caches and walks each vehicle
 * object once. It writes some caches directly and collects others into local maps, which it then
 * swaps into their caches in bulk. Template bolt queues and UI preset data are loaded only after
 * every vehicle entry has been processed.
 */
package org.zenmerio.rvp.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.zenmerio.rvp.mount.RVP_ShootBoltQueueResolver;
import org.zenmerio.rvp.radar.RVP_AspectRcs;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.util.ResourceScanner;

/**
 * 为自定义载具补充 RVP 扩展支持的独立数据监听器
 * <p>
 * 读取 vehicles 目录下的载具 JSON → 填充 RVP_CreativeHiddenVehicles,
 *        RVP_AspectRcs, RVP_PartHiddenBonesCache, RVP_DeployableUavCatalog,
 *        VehicleUIPresetCache, UIPresetManager 等缓存
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_VehicleSupplementListener
        extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {

    /**
     * The constructor is private, so the reload event and any manual reload both act on this one
     * shared listener.
     */
    public static final RVP_VehicleSupplementListener INSTANCE = new RVP_VehicleSupplementListener();
    private static final Logger LOGGER = LogUtils.getLogger();

    private RVP_VehicleSupplementListener() {}

    // ── 资源加载阶段 ──

    @Override
    @NotNull
    protected Map<ResourceLocation, JsonElement> m_5944_(
            @NotNull ResourceManager resourceManager,
            @NotNull ProfilerFiller profiler) {
        // Only builds the map of resource location to raw JSON; each vehicle is parsed later in
        // applyFromJsonMap.
        return ResourceScanner.scanDirectory(resourceManager, "vehicles", GsonUtil.GSON);
    }

    @Override
    protected void m_5787_(
            @NotNull Map<ResourceLocation, JsonElement> map,
            @NotNull ResourceManager resourceManager,
            @NotNull ProfilerFiller profiler) {
        applyFromJsonMap(map, resourceManager);
    }

    // ── 解析逻辑（读取 RVP 扩展字段）──

    public void applyFromJsonMap(@Nullable Map<ResourceLocation, JsonElement> resources,
                                 @Nullable ResourceManager manager) {
        // A null or empty map returns before any cache is cleared, so the caches keep what the
        // previous load put in them.
        if (resources == null || resources.isEmpty()) return;

        // These maps gather per-vehicle results during the loop, and each one is handed to its
        // cache in a single replace call after all entries are read.
        Map<ResourceLocation, List<RVP_CustomMountConfig>> customMountsByVehicle = new HashMap<>();
        Map<ResourceLocation, AutoLandingGearCache.AutoLandingGearConfig> autoGearByVehicle = new HashMap<>();
        Map<ResourceLocation, List<RVP_DeployableUavCatalog.Option>> uavOptionsByParent = new HashMap<>();
        Map<ResourceLocation, String> uavDefaultByParent = new HashMap<>();
        Map<ResourceLocation, Map<RVP_VehicleWeaponHeatConfigCache.SlotKey, RVP_VehicleWeaponHeatConfig>> weaponHeatByVehicle = new HashMap<>();

        // 清空缓存
        RVP_DeployableUavConfigCache.clear();
        // These caches are emptied first because the loop adds to them one vehicle at a time
        // instead of replacing them whole.
        RVP_DeployableUavCatalog.clear();
        RVP_LauncherDeployConfigCache.clear();
        RVP_AspectRcs.clear();
        RVP_PartHiddenBonesCache.clear();
        RVP_CreativeHiddenVehicles.clear();

        for (Map.Entry<ResourceLocation, JsonElement> entry : resources.entrySet()) {
            ResourceLocation vehicleId = entry.getKey();
            JsonElement json = entry.getValue();

            // Each vehicle is parsed in its own try, so one bad file is logged and skipped without
            // stopping the rest; cache writes already made for that vehicle before the failure
            // stay in place.
            try {
                JsonObject obj = GsonHelper.m_13918_(json, "vehicle data");

                // ── UI preset 名称 ──
                String uiPreset = GsonHelper.m_13851_(obj, "ui_preset", "");
                // A missing ui_preset falls back to an empty string, and then no preset is stored;
                // the name, icon and skeleton flag are stored for every vehicle that reaches this
                // point.
                if (!uiPreset.isEmpty()) {
                    VehicleUIPresetCache.put(vehicleId, uiPreset);
                }
                VehicleUIPresetCache.putNctrName(vehicleId, GsonHelper.m_13851_(obj, "nctr_name", "?"));
                VehicleUIPresetCache.putTacticalMapIcon(vehicleId, GsonHelper.m_13851_(obj, "tactical_map_icon", ""));
                VehicleUIPresetCache.putShowSkeleton(vehicleId, GsonHelper.m_13855_(obj, "show_skeleton", true));

                // ── 创造隐藏 ──
                if (GsonHelper.m_13855_(obj, "rvp_hide_in_creative", false)) {
                    RVP_CreativeHiddenVehicles.add(vehicleId);
                }

                // ── 部件隐藏骨骼 ──
                Map<String, List<String>> partHiddenBones = new HashMap<>();
                // The value must be an object of part names to arrays; e.g. door: [" hinge ", "",
                // 3] yields door → ["hinge", "3"], since items are trimmed, blank or non-primitive
                // items are dropped, and a part left with no bones is omitted.
                JsonElement hiddenEl = obj.get("rvp_part_hidden_bones");
                if (hiddenEl != null && hiddenEl.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : hiddenEl.getAsJsonObject().entrySet()) {
                        if (e.getValue() == null || !e.getValue().isJsonArray()) continue;
                        List<String> bones = new ArrayList<>();
                        for (JsonElement b : e.getValue().getAsJsonArray()) {
                            if (b == null || !b.isJsonPrimitive()) continue;
                            String name = b.getAsString().trim();
                            if (!name.isEmpty()) bones.add(name);
                        }
                        if (!bones.isEmpty()) {
                            partHiddenBones.put(e.getKey(), List.copyOf(bones));
                        }
                    }
                }
                // The map is stored even when empty, so every vehicle parsed this far gets an
                // entry.
                RVP_PartHiddenBonesCache.put(vehicleId, partHiddenBones);

                // ── 可投放无人机 ──
                RVP_DeployableUavOptionsParser.Parsed parsedUavOptions = RVP_DeployableUavOptionsParser.parse(obj);
                // Only parents with at least one option are recorded, and their default option id
                // goes into a second map under the same key.
                if (!parsedUavOptions.options().isEmpty()) {
                    uavOptionsByParent.put(vehicleId, parsedUavOptions.options());
                    uavDefaultByParent.put(vehicleId, parsedUavOptions.defaultOptionId());
                }

                // ── 巡飞配置 ──
                RVP_LoiterConfig loiterConfig = parseLoiterConfig(obj);
                if (loiterConfig.isConfigured()) {
                    RVP_LoiterConfigCache.put(vehicleId, loiterConfig);
                }

                // ── 发射架展开配置 ──
                List<RVP_LauncherDeployConfig> launcherDeployConfigs = RVP_LauncherDeployConfig.parseList(obj);
                if (!launcherDeployConfigs.isEmpty()) {
                    RVP_LauncherDeployConfigCache.put(vehicleId, launcherDeployConfigs);
                }

                // ── 自动起落架 ──
                if (GsonHelper.m_13855_(obj, "rvp_auto_landing_gear", false)) {
                    // Read only when rvp_auto_landing_gear is true; unset keys fall back to
                    // retract speed 100, deploy speed 50, deploy height 25 and retract height 50.
                    double retractSpeed = GsonHelper.m_144742_(obj, "rvp_auto_landing_gear_retract_speed", 100.0);
                    double deploySpeed = GsonHelper.m_144742_(obj, "rvp_auto_landing_gear_deploy_speed", 50.0);
                    double deployHeight = GsonHelper.m_144742_(obj, "rvp_auto_landing_gear_deploy_height", 25.0);
                    double retractHeight = GsonHelper.m_144742_(obj, "rvp_auto_landing_gear_retract_height", 50.0);
                    autoGearByVehicle.put(vehicleId, new AutoLandingGearCache.AutoLandingGearConfig(
                            true, retractSpeed, deploySpeed, deployHeight, retractHeight));
                }

                // ── 方位 RCS ──
                RVP_AspectRcs.parse(vehicleId, obj);

                // ── 自定义挂载点 ──
                List<RVP_CustomMountConfig> customMounts = RVP_CustomMountConfig.parseList(obj);
                // A null list leaves this vehicle without a mount entry; a non-null list is stored
                // even if empty.
                if (customMounts != null) {
                    customMountsByVehicle.put(vehicleId, customMounts);
                }

                // ── 武器热量 ──
                Map<RVP_VehicleWeaponHeatConfigCache.SlotKey, RVP_VehicleWeaponHeatConfig> heatConfigs =
                        RVP_VehicleWeaponHeatConfigCache.parseVehicle(obj);
                if (!heatConfigs.isEmpty()) {
                    weaponHeatByVehicle.put(vehicleId, heatConfigs);
                }

            } catch (Exception e) {
                LOGGER.warn("[RVP] Skipped malformed vehicle data {}: {}", vehicleId, e.toString());
            }
        }

        // ── 注册到共享缓存 ──
        RVP_DeployableUavCatalog.replace(uavOptionsByParent, uavDefaultByParent);
        // Replacing with the collected maps drops entries from the previous load, and vehicles
        // that threw during parsing are absent from them; template bolts are then applied to the
        // full resources map, malformed entries included.
        RVP_CustomMountConfigCache.replace(customMountsByVehicle);
        RVP_VehicleWeaponHeatConfigCache.replace(weaponHeatByVehicle);
        AutoLandingGearCache.replace(autoGearByVehicle);

        // ── 应用模板弹药队列 ──
        RVP_ShootBoltQueueResolver.applyTemplateBolts(resources);


        // ── UI 渲染数据 ──
        if (manager != null) {
            // With a null manager, every other cache is still rebuilt, but the UI render data is
            // left as it was.
            UIPresetManager.load(manager);
        }
    }

    // ── 手动重加载 ──

    public void reloadFrom(@Nullable ResourceManager resourceManager) {
        // Rescans and applies directly on the calling thread; a null manager does nothing.
        if (resourceManager == null) return;
        applyFromJsonMap(ResourceScanner.scanDirectory(resourceManager, "vehicles", GsonUtil.GSON), resourceManager);
    }

    // ── 事件注册 ──

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        // LOWEST priority makes this handler run after higher-priority handlers of the same event,
        // so this listener is added after theirs.
        event.addListener(INSTANCE);
    }

    private static RVP_LoiterConfig parseLoiterConfig(JsonObject vehicleObj) {
        // Only an explicit true enables loitering; the radius then defaults to 120, the altitude
        // offset to 40 and auto-on-takeoff to false.
        boolean enabled = GsonHelper.m_13855_(vehicleObj, "rvp_loiter_enabled", false);
        if (!enabled) return RVP_LoiterConfig.DISABLED;
        return new RVP_LoiterConfig(
                true,
                GsonHelper.m_144742_(vehicleObj, "rvp_loiter_radius", 120.0),
                GsonHelper.m_144742_(vehicleObj, "rvp_loiter_altitude_offset", 40.0),
                GsonHelper.m_13855_(vehicleObj, "rvp_loiter_auto_on_takeoff", false)
        );
    }
}
