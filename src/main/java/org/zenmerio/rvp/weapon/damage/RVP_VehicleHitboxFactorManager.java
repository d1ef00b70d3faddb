/*
 * Loads per-vehicle bone hitbox definitions from vehicle JSON on every data reload and answers
 * queries about which modules each bone carries and their configs. A reload builds a fresh map and
 * swaps it in whole, so readers see either the old set or the new one. Damage recorded against a
 * bone accumulates per vehicle UUID, and each call recomputes that bone's inactive modules and
 * stores them in RVP_BoneModuleStateTable, which the tracking handler reads to sync clients.
 * Progress survives reloads until one of the clear methods drops it.
 */
package org.zenmerio.rvp.weapon.damage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.zenmerio.rvp.mount.RVP_ShootBoltQueueResolver;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CBoneModuleState;
import org.zenmerio.rvp.vehicle.BoneApsConfig;
import org.zenmerio.rvp.vehicle.BoneBarrelConfig;
import org.zenmerio.rvp.vehicle.BoneEcmActiveConfig;
import org.zenmerio.rvp.vehicle.BoneInfraredSearchConfig;
import org.zenmerio.rvp.vehicle.BoneMaintenanceConfig;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.vehicle.BoneTurretTraverseConfig;
import org.zenmerio.rvp.vehicle.RVP_BoneModuleStateTable;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.ResourceScanner;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

/**
 * Bone hitboxes of each vehicle, read from the rvp_hitboxes object of its vehicle JSON: per bone a
 * display name, the modules it carries and their configs. Damage dealt to a bone adds to its
 * progress, which sets the bone's inactive module stages in RVP_BoneModuleStateTable.
 * <pre>
 * "rvp_hitboxes": { "turret": { "name": "Turret ring", "modules": ["turret_traverse"], "threshold": 300,
 *   "turret_traverse": {"part_id": "turret"}, "barrel": {...}, "infrared_search": {...},
 *   "aps": {...}, "ecm_active": {...}, "maintenance": {...} } }
 * </pre>
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_VehicleHitboxFactorManager {
    /**
     * Single shared instance; the reload listener and the query methods all work on its hitbox
     * map.
     */
    public static final RVP_VehicleHitboxFactorManager INSTANCE = new RVP_VehicleHitboxFactorManager();
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Progress at which a module without its own thresholds is lost. */
    private static final float DEFAULT_MODULE_THRESHOLD = 300F;
    /** Damage dealt so far per vehicle UUID and bone. */
    private static final Map<UUID, Map<String, Float>> BONE_DAMAGE_PROGRESS = new ConcurrentHashMap<>();

    /** One bone's hitbox; configs are null when the bone does not carry that module. */
    public record BoneHitbox(String name, Set<BoneModuleType> modules, float threshold,
                             @Nullable BoneTurretTraverseConfig turretTraverse, @Nullable BoneBarrelConfig barrel,
                             @Nullable BoneInfraredSearchConfig infraredSearch, @Nullable BoneApsConfig aps,
                             @Nullable BoneEcmActiveConfig ecmActive, @Nullable BoneMaintenanceConfig maintenance) {
    }

    /** The MAINTENANCE module of a vehicle and the bone that carries it. */
    public record MaintenanceBinding(String bone, BoneMaintenanceConfig config) {
    }

    /**
     * Only ever replaced with an immutable map, never changed in place; volatile publishes each
     * reloaded map to other threads.
     */
    private volatile Map<ResourceLocation, Map<String, BoneHitbox>> hitboxes = Map.of();

    private RVP_VehicleHitboxFactorManager() {
    }

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        // The instance is registered each time the server gathers reload listeners, so every data
        // reload rereads the hitboxes.
        event.addListener((ResourceManagerReloadListener) INSTANCE::reloadFrom);
    }

    /** A player who starts tracking a vehicle with inactive modules is sent them. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only vehicles with at least one inactive module are synced, and only to the player who
        // starts tracking them.
        if (event.getTarget() instanceof AbstractVehicle vehicle && event.getEntity() instanceof ServerPlayer player
                && !RVP_BoneModuleStateTable.getInactiveModules(vehicle.m_20148_()).isEmpty()) {
            RVP_Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), S2CBoneModuleState.of(vehicle));
        }
    }

    /** Rereads every vehicle's rvp_hitboxes; a vehicle whose section is malformed is skipped. */
    public void reloadFrom(@Nullable ResourceManager resourceManager) {
        // A null resource manager leaves the current hitboxes untouched.
        if (resourceManager == null) return;
        // Every JSON under the vehicles directory is scanned, keyed by resource location.
        apply(ResourceScanner.scanDirectory(resourceManager, "vehicles", GsonUtil.GSON));
    }

    /** Replaces every vehicle's hitboxes with those of the given vehicle JSON. */
    public void apply(Map<ResourceLocation, JsonElement> vehicles) {
        Map<ResourceLocation, Map<String, BoneHitbox>> loaded = new HashMap<>();
        vehicles.forEach((vehicleId, json) -> {
            // Errors are caught per vehicle, so one malformed bone drops that whole vehicle's
            // hitboxes while the others still load.
            try {
                // Vehicles without an rvp_hitboxes member are left out, so bones() later gives an
                // empty map for them.
                if (!json.isJsonObject() || !json.getAsJsonObject().has("rvp_hitboxes")) return;
                // rvp_hitboxes and each bone must be JSON objects; anything else throws and is
                // caught below.
                JsonObject bones = GsonHelper.m_13918_(json.getAsJsonObject().get("rvp_hitboxes"), "rvp_hitboxes");
                Map<String, BoneHitbox> parsed = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> bone : bones.entrySet()) {
                    parsed.put(bone.getKey(), parseBone(bone.getKey(), GsonHelper.m_13918_(bone.getValue(), bone.getKey())));
                }
                loaded.put(vehicleId, Map.copyOf(parsed));
            } catch (RuntimeException e) {
                LOGGER.warn("[RVP] Skipped rvp_hitboxes of vehicle {}: {}", vehicleId, e.getMessage());
            }
        });
        // The new map replaces the old in one assignment, so vehicles missing from this reload
        // lose their hitboxes.
        hitboxes = Map.copyOf(loaded);
    }

    private static BoneHitbox parseBone(String bone, JsonObject object) {
        Set<BoneModuleType> modules = EnumSet.noneOf(BoneModuleType.class);
        if (object.has("modules")) {
            for (JsonElement module : object.getAsJsonArray("modules")) {
                BoneModuleType type = BoneModuleType.byName(module.getAsString());
                // Unknown module names are skipped; a missing modules array gives a bone with no
                // modules.
                if (type != null) modules.add(type);
            }
        }
        // A missing, non-finite or non-positive threshold becomes 300: a threshold of -5 or 0
        // gives 300.
        float threshold = GsonHelper.m_13820_(object, "threshold", DEFAULT_MODULE_THRESHOLD);
        // Each module config is parsed only when that module is listed, and IRST and EODAS share
        // the infrared_search object; the name defaults to the bone key.
        return new BoneHitbox(
                GsonHelper.m_13851_(object, "name", bone),
                Set.copyOf(modules),
                Float.isFinite(threshold) && threshold > 0F ? threshold : DEFAULT_MODULE_THRESHOLD,
                modules.contains(BoneModuleType.TURRET_TRAVERSE) ? BoneTurretTraverseConfig.parse(object.get("turret_traverse")) : null,
                modules.contains(BoneModuleType.BARREL) ? BoneBarrelConfig.parse(object.get("barrel")) : null,
                modules.contains(BoneModuleType.IRST) || modules.contains(BoneModuleType.EODAS)
                        ? BoneInfraredSearchConfig.parse(object.get("infrared_search")) : null,
                modules.contains(BoneModuleType.APS) ? BoneApsConfig.parse(object.get("aps")) : null,
                modules.contains(BoneModuleType.ECM_ACTIVE) ? BoneEcmActiveConfig.parse(object.get("ecm_active")) : null,
                modules.contains(BoneModuleType.MAINTENANCE) ? BoneMaintenanceConfig.parse(object.get("maintenance")) : null);
    }

    private Map<String, BoneHitbox> bones(@Nullable AbstractVehicle vehicle) {
        // A null vehicle, a vehicle without an id, or an id with no hitboxes all give an empty
        // map, so every query below returns empty or null.
        if (vehicle == null || vehicle.getVehicleId() == null) return Map.of();
        return hitboxes.getOrDefault(vehicle.getVehicleId(), Map.of());
    }

    /** Bone name to the modules it carries; bones without modules are left out. */
    public Map<String, Set<BoneModuleType>> resolveBoneModules(AbstractVehicle vehicle) {
        // Returns a fresh mutable map built on each call; its module sets are the hitbox's
        // immutable ones.
        Map<String, Set<BoneModuleType>> modules = new HashMap<>();
        bones(vehicle).forEach((bone, hitbox) -> {
            if (!hitbox.modules().isEmpty()) modules.put(bone, hitbox.modules());
        });
        return modules;
    }

    public boolean isModuleDestroyed(UUID vehicle, String bone, BoneModuleType type) {
        return RVP_BoneModuleStateTable.isModuleDestroyed(vehicle, bone, type);
    }

    @Nullable
    public BoneTurretTraverseConfig resolveTurretTraverseConfig(AbstractVehicle vehicle, String bone) {
        BoneHitbox hitbox = bones(vehicle).get(bone);
        return hitbox == null ? null : hitbox.turretTraverse();
    }

    /** IRST and EODAS bones with an infrared_search config, one mount per module. */
    public List<BoneInfraredSearchConfig.Mount> resolveInfraredSearchDevices(AbstractVehicle vehicle) {
        List<BoneInfraredSearchConfig.Mount> mounts = new ArrayList<>();
        bones(vehicle).forEach((bone, hitbox) -> {
            if (hitbox.infraredSearch() == null) return;
            // A bone listing both IRST and EODAS yields two mounts that share one config.
            for (BoneModuleType type : List.of(BoneModuleType.IRST, BoneModuleType.EODAS)) {
                if (hitbox.modules().contains(type)) mounts.add(new BoneInfraredSearchConfig.Mount(bone, type, hitbox.infraredSearch()));
            }
        });
        return mounts;
    }

    public Map<String, BoneApsConfig> resolveApsDevices(AbstractVehicle vehicle) {
        Map<String, BoneApsConfig> devices = new HashMap<>();
        bones(vehicle).forEach((bone, hitbox) -> {
            if (hitbox.aps() != null) devices.put(bone, hitbox.aps());
        });
        return devices;
    }

    public Map<String, BoneEcmActiveConfig> resolveEcmActiveDevices(AbstractVehicle vehicle) {
        Map<String, BoneEcmActiveConfig> devices = new HashMap<>();
        bones(vehicle).forEach((bone, hitbox) -> {
            if (hitbox.ecmActive() != null) devices.put(bone, hitbox.ecmActive());
        });
        return devices;
    }

    /** The first MAINTENANCE bone in bone-name order, or null. */
    @Nullable
    public MaintenanceBinding resolveMaintenanceModule(AbstractVehicle vehicle) {
        // Sorting by bone name makes the choice stable, since the stored bone maps come from
        // Map.copyOf and have no set iteration order.
        return bones(vehicle).entrySet().stream()
                .filter(entry -> entry.getValue().maintenance() != null)
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> new MaintenanceBinding(entry.getKey(), entry.getValue().maintenance()))
                .findFirst().orElse(null);
    }

    /** The bone's configured name, translated when it is a language key; the bone name itself when none is set. */
    public String resolveHitboxDisplayNameLocalized(AbstractVehicle vehicle, String bone) {
        BoneHitbox hitbox = bones(vehicle).get(bone);
        // The name is used as a translation key; when the bone has no hitbox the raw bone name is
        // returned untranslated.
        return hitbox == null ? bone : Component.m_237115_(hitbox.name()).getString();
    }

    /**
     * Adds damage to a bone and sets its reached module stages: the turret traverse config's light
     * and heavy stages, the barrel's light stage and threshold, and any other module at the bone's
     * threshold.
     */
    public void recordBoneDamage(AbstractVehicle vehicle, String bone, float damage) {
        BoneHitbox hitbox = bones(vehicle).get(bone);
        // Unknown bones, bones without modules, and NaN, infinite, zero or negative damage record
        // nothing.
        if (hitbox == null || hitbox.modules().isEmpty() || !Float.isFinite(damage) || damage <= 0F) return;
        // Progress sums across calls: 120 then 200 makes 320, which passes the default threshold
        // of 300.
        float progress = BONE_DAMAGE_PROGRESS.computeIfAbsent(vehicle.m_20148_(), id -> new ConcurrentHashMap<>())
                .merge(bone, damage, Float::sum);
        // The bone's inactive set is rebuilt from total progress on each call and replaces the
        // previous one.
        Set<BoneModuleType> inactive = EnumSet.noneOf(BoneModuleType.class);
        for (BoneModuleType module : hitbox.modules()) {
            if (module == BoneModuleType.TURRET_TRAVERSE && hitbox.turretTraverse() != null) {
                // Stage 2 loses traverse entirely; stage 1 marks it only damaged.
                int stage = hitbox.turretTraverse().stage(progress);
                if (stage == 2) inactive.add(BoneModuleType.TURRET_TRAVERSE);
                else if (stage == 1) inactive.add(BoneModuleType.TURRET_TRAVERSE_DAMAGED);
            } else if (module == BoneModuleType.BARREL && hitbox.barrel() != null) {
                // The full barrel threshold is checked first, so a bone past both thresholds
                // reports BARREL, not BARREL_DAMAGED.
                if (progress >= hitbox.barrel().threshold()) inactive.add(BoneModuleType.BARREL);
                else if (hitbox.barrel().hasDamagedStage() && progress >= hitbox.barrel().thresholdLight()) {
                    inactive.add(BoneModuleType.BARREL_DAMAGED);
                }
            } else if (progress >= hitbox.threshold()) {
                inactive.add(module);
            }
        }
        RVP_BoneModuleStateTable.setInactive(vehicle.m_20148_(), bone, inactive);
    }

    /**
     * True when the cube sits in the weapon's barrel: a ShootBolt barrel group's live group of the
     * station, else the station's pitch group.
     */
    public static boolean isBarrelGroupCube(VehicleCubeOBB cube, WeaponUnit weapon) {
        // A null cube, cube group or weapon never counts as barrel.
        if (cube == null || cube.group == null || weapon == null) return false;
        if (weapon.getVehicle() != null && weapon.getVehicle().getVehicleId() != null) {
            RVP_ShootBoltQueueResolver.StationBoltQueues queues =
                    RVP_ShootBoltQueueResolver.getStationQueues(weapon.getVehicle().getVehicleId(), weapon.getId());
            // Groups are matched by identity: any barrel group in the station's bolt queues whose
            // live group for this weapon is the cube's group counts.
            if (queues != null && queues.barrelGroupsByWeapon().values().stream()
                    .anyMatch(group -> group.liveGroup(weapon) == cube.group)) {
                return true;
            }
        }
        // Without a matching bolt-queue group, only the station's xTurnGroup counts.
        return cube.group == weapon.xTurnGroup;
    }

    /** Forgets the vehicle's bone damage and module stages. */
    public static void clearBoneDamageProgressCache(AbstractVehicle vehicle) {
        if (vehicle == null) return;
        // Both the damage progress and the module stages go, so a later hit starts again from 0.
        BONE_DAMAGE_PROGRESS.remove(vehicle.m_20148_());
        RVP_BoneModuleStateTable.clear(vehicle.m_20148_());
    }

    public static void clearBoneDamageProgressCacheAll() {
        // Clears every vehicle's progress and module stages at once.
        BONE_DAMAGE_PROGRESS.clear();
        RVP_BoneModuleStateTable.clearAll();
    }
}
