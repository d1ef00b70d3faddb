/*
 * Keeps weapon stations' bolt lists, bolt index and launcher barrel hitboxes in line with the
 * queues resolved for each vehicle and station. At the end of each server tick it walks every
 * indexed vehicle and every weapon unit on it. A station whose queues have barrel groups is
 * treated as a launcher: cloned barrel shapes are attached and its bolt slot follows the remaining
 * ammo. Other stations swap in the queue for the current weapon and save or restore the bolt index
 * per weapon id. The Applied and saved-index maps are kept per side, and launcher stations are
 * also applied from the pre-fire event so a shot can be cancelled.
 */
package org.zenmerio.rvp.mount;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.zenmerio.rvp.config.RVP_LauncherDeployConfig;
import org.zenmerio.rvp.config.RVP_LauncherDeployConfigCache;
import org.zenmerio.rvp.debug.RVP_DebugFlags;
import org.zenmerio.rvp.util.RVP_ServerVehicleIndex;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.Bolt;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeGroup;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * Applies resolved ShootBolt queues and launcher barrel shapes to weapon stations, keeping separate
 * state for the client and server sides.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp")
public final class RVP_ShootBoltWeaponSync {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One Applied record per weapon unit and side. WeakHashMap keys are held weakly, so entries
     * can be dropped once a unit is no longer referenced elsewhere.
     */
    private static final Map<WeaponUnit, Applied> SERVER_APPLIED = new WeakHashMap<>();
    private static final Map<WeaponUnit, Applied> CLIENT_APPLIED = new WeakHashMap<>();
    // Last bolt index per weapon id, restored when the station switches back to that weapon.
    private static final Map<WeaponUnit, Map<ResourceLocation, Integer>> SERVER_SAVED_INDEX =
            new WeakHashMap<>();
    /**
     * Client counterpart of SERVER_SAVED_INDEX, chosen whenever the level reports the client side.
     */
    private static final Map<WeaponUnit, Map<ResourceLocation, Integer>> CLIENT_SAVED_INDEX =
            new WeakHashMap<>();

    /**
     * version is the resolver cache version at application time and weaponId is the weapon it was
     * applied for; together they let applyStation skip repeat work. barrelShapes holds the shapes
     * added to the part's OBB list so they can be removed later; it is empty for non-launcher
     * stations.
     */
    private record Applied(
            long version,
            @Nullable ResourceLocation weaponId,
            List<VehicleCubeOBB> barrelShapes) {}

    private RVP_ShootBoltWeaponSync() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        for (ServerLevel level : server.m_129785_()) {
            tickVehicles(RVP_ServerVehicleIndex.getVehicles(level));
        }
    }

    public static void tickVehicles(Iterable<? extends Entity> entities) {
        // A null collection is treated as having no vehicles.
        if (entities == null) return;
        for (Entity entity : entities) {
            if (entity instanceof AbstractVehicle vehicle && !vehicle.m_213877_()) {
                applyVehicle(vehicle);
            }
        }
    }

    public static void applyVehicle(AbstractVehicle vehicle) {
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            if (part instanceof WeaponUnit wu) applyStation(wu);
        }
    }

    public static void applyStation(WeaponUnit weaponUnit) {
        AbstractVehicle vehicle = weaponUnit.getVehicle();
        if (vehicle == null) return;
        ResourceLocation vehicleId = vehicle.getVehicleId();
        if (vehicleId == null) return;

        RVP_ShootBoltQueueResolver.StationBoltQueues queues =
                RVP_ShootBoltQueueResolver.getStationQueues(vehicleId, weaponUnit.getId());
        boolean client = vehicle.m_9236_().m_5776_();
        Map<WeaponUnit, Applied> applied = client ? CLIENT_APPLIED : SERVER_APPLIED;
        Map<WeaponUnit, Map<ResourceLocation, Integer>> savedIndex =
                client ? CLIENT_SAVED_INDEX : SERVER_SAVED_INDEX;
        // With no queues for this station, any record is dropped. Only a record that carried
        // barrel shapes also has its shapes removed and the bolt list reset to the data's original
        // bolts at index 0.
        if (queues == null) {
            Applied previous = applied.remove(weaponUnit);
            if (previous != null && !previous.barrelShapes().isEmpty()) {
                weaponUnit.getPartCubeOBBs().removeAll(previous.barrelShapes());
                // Casting through Object lets this compile against getData's declared type; a
                // ClassCastException is thrown at runtime if the data is not a WeaponUnitData.
                List<Bolt> originalBolts = ((WeaponUnitData) (Object) weaponUnit.getData()).getBolts();
                if (originalBolts != null && !originalBolts.isEmpty()) {
                    weaponUnit.getBolts().clear();
                    weaponUnit.getBolts().addAll(originalBolts);
                    writeBoltIndex(weaponUnit, 0);
                }
            }
            return;
        }

        long version = RVP_ShootBoltQueueResolver.cacheVersion();
        Applied previous = applied.get(weaponUnit);
        // Launcher stations return here whatever applyLauncherStation reports, so a missing live
        // group just leaves the station unchanged this tick.
        if (!queues.barrelGroupsByWeapon().isEmpty()) {
            AbstractVehicleWeapon<?> selected = selectedLauncherWeapon(weaponUnit);
            applyLauncherStation(weaponUnit, queues, selected, version, previous, applied);
            return;
        }

        AbstractVehicleWeapon<?> weapon = (AbstractVehicleWeapon<?>) weaponUnit.getCurrentWeapon().orElse(null);
        ResourceLocation weaponId = weaponId(weapon);
        // Shapes from an earlier launcher application are removed before the early return below,
        // so they do not stay attached once the station takes this path.
        if (previous != null && !previous.barrelShapes().isEmpty()) {
            weaponUnit.getPartCubeOBBs().removeAll(previous.barrelShapes());
        }
        // Nothing has changed if the cache version and the weapon are the same, so the rest is
        // skipped.
        if (previous != null && previous.version() == version
                && Objects.equals(previous.weaponId(), weaponId)) {
            return;
        }
        List<Bolt> queue = queues.boltsFor(weaponId);
        // No record is stored here, so the station is tried again next tick.
        if (queue == null || queue.isEmpty()) return;

        List<Bolt> bolts = weaponUnit.getBolts();
        boolean changed = !sameBolts(bolts, queue);
        int restoredIndex;
        // On a weapon switch, the old weapon's index is read before the bolt list is replaced. The
        // new weapon resumes from its saved index, or from 0 if none was saved.
        if (previous != null && !Objects.equals(previous.weaponId(), weaponId)) {
            if (previous.weaponId() != null) {
                savedIndex.computeIfAbsent(weaponUnit, ignored -> new HashMap<>())
                        .put(previous.weaponId(), readBoltIndex(weaponUnit));
            }
            Integer saved = weaponId == null ? null : savedIndex.getOrDefault(weaponUnit, Map.of()).get(weaponId);
            restoredIndex = saved == null ? 0 : saved;
        } else {
            // Same weapon with a newer cache version keeps the current index. The first
            // application starts at 0.
            restoredIndex = previous == null ? 0 : readBoltIndex(weaponUnit);
        }
        if (changed) {
            bolts.clear();
            bolts.addAll(queue);
        }
        // floorMod wraps the index into the queue. For example, a saved index of 5 with 3 bolts
        // gives 2, and the -1 from readBoltIndex gives 2.
        int clamped = Math.floorMod(restoredIndex, queue.size());
        writeBoltIndex(weaponUnit, clamped);
        // Logs only when the bolts changed or the station had an earlier record.
        if (RVP_DebugFlags.SHOOT_BOLT.isEnabled() && (changed || previous != null)) {
            LOGGER.info("[RVP][出弹] 切换队列 vehicle={} station={} weapon={} bolts={} index={} side={}",
                    vehicleId,
                    weaponUnit.getId(),
                    weaponId,
                    queue.size(),
                    clamped,
                    client ? "client" : "server");
        }
        applied.put(weaponUnit, new Applied(version, weaponId, List.of()));
    }

    /** Applies the launcher station's barrel group before firing and cancels the shot when it cannot be applied. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void beforeLauncherFire(VehicleFireEvent.Pre event) {
        AbstractVehicleWeapon<?> weapon = RVP_WeaponResolveHelper.unwrap(event.getWeapon());
        if (weapon == null) return;
        WeaponUnit unit = weapon.getWeaponUnit();
        ResourceLocation vehicleId = event.getVehicle().getVehicleId();
        RVP_ShootBoltQueueResolver.StationBoltQueues queues =
                RVP_ShootBoltQueueResolver.getStationQueues(vehicleId, unit.getId());
        // With no barrel groups resolved, the shot is cancelled only if some deploy config for
        // this vehicle lists barrel bones and uses this unit's id as its pitch part id.
        if (queues == null || queues.barrelGroupsByWeapon().isEmpty()) {
            List<RVP_LauncherDeployConfig> configs = RVP_LauncherDeployConfigCache.get(vehicleId);
            boolean launcherStation = configs.stream().anyMatch(config
                    -> !config.barrelBonesByWeapon().isEmpty() && config.pitchPartUnitId().equals(unit.getId()));
            // A station configured with barrel bones must not fire without resolved barrel groups.
            if (launcherStation) {
                event.setCanceled(true);
            }
            return;
        }
        Map<WeaponUnit, Applied> applied = event.isClientSide() ? CLIENT_APPLIED : SERVER_APPLIED;
        // A false result means there is no barrel group for this weapon or no live group on the
        // unit, so the shot is cancelled.
        if (!applyLauncherStation(unit, queues, weapon, RVP_ShootBoltQueueResolver.cacheVersion(),
                applied.get(unit), applied)) {
            event.setCanceled(true);
        }
    }

    /** Walks up the parent weapon units to find the selected primary weapon that belongs to this station. */
    @Nullable
    private static AbstractVehicleWeapon<?> selectedLauncherWeapon(WeaponUnit station) {
        // Starts at the station itself and moves up through parent units. The first current
        // primary weapon whose own unit is this station wins; if none is found, the result is
        // null.
        WeaponUnit current = station;
        while (current != null) {
            AbstractVehicleWeapon<?> selected = RVP_WeaponResolveHelper.currentPrimary(current);
            if (selected != null && selected.getWeaponUnit() == station) return selected;
            current = current.getParentWeaponUnit();
        }
        return null;
    }

    @Nullable
    private static ResourceLocation weaponId(@Nullable AbstractVehicleWeapon<?> weapon) {
        // Returns null for a missing weapon or missing weapon data.
        return weapon == null || weapon.getData() == null ? null : weapon.getData().getWeaponId();
    }

    /**
     * Returns false, changing nothing, when the weapon has no barrel group or the group has no
     * live counterpart on this unit. Shapes and bolts are rebuilt only when the version or weapon
     * changed, but the bolt index is rewritten on every call.
     */
    private static boolean applyLauncherStation(WeaponUnit unit,
            RVP_ShootBoltQueueResolver.StationBoltQueues queues,
            @Nullable AbstractVehicleWeapon<?> weapon,
            long version,
            @Nullable Applied previous,
            Map<WeaponUnit, Applied> applied) {
        ResourceLocation weaponId = weaponId(weapon);
        RVP_ShootBoltQueueResolver.BarrelGroup group =
                queues.barrelGroupFor(weaponId);
        VehicleCubeGroup live = group == null ? null : group.liveGroup(unit);
        if (group == null || live == null) {
            return false;
        }
        List<Bolt> queue = group.bolts();
        if (previous == null || previous.version() != version
                || !Objects.equals(previous.weaponId(), weaponId)) {
            List<VehicleCubeOBB> cloned = group.templates().stream()
                    .map(template -> {
                        // Each template is copied, attached to the live cube group and updated
                        // against the vehicle before it is added to the part's OBB list.
                        VehicleCubeOBB shape = new VehicleCubeOBB(template);
                        shape.group = live;
                        shape.update(unit.getVehicle());
                        return shape;
                    }).toList();
            if (previous != null) {
                // The previous shapes come out before the new clones go in, so a rebuild does not
                // stack duplicates.
                unit.getPartCubeOBBs().removeAll(previous.barrelShapes());
            }
            unit.getPartCubeOBBs().addAll(cloned);
            List<Bolt> bolts = unit.getBolts();
            if (!sameBolts(bolts, queue)) {
                bolts.clear();
                bolts.addAll(queue);
            }
            applied.put(unit, new Applied(version, weaponId, cloned));
        }
        // The bolt slot follows the number of rounds already spent from the queue.
        int remaining = weapon == null ? queue.size() : weapon.getRemainAmmo();
        // The slot is the rounds spent, clamped to the queue. With 4 bolts, 4 remaining gives 0, 1
        // remaining gives 3, 0 remaining gives 3, and 6 remaining gives -2, clamped to 0. A null
        // weapon counts as a full queue, so it gives 0.
        int index = Math.min(queue.size() - 1, Math.max(0, queue.size() - remaining));
        writeBoltIndex(unit, index);
        return true;
    }

    /**
     * The index is the position of getCurrentBolt in the bolt list, read after countFire(0). It is
     * 0 for an empty list and -1 if the current bolt is not in the list.
     */
    private static int readBoltIndex(WeaponUnit unit) {
        List<Bolt> bolts = unit.getBolts();
        if (bolts.isEmpty()) return 0;
        unit.countFire(0);
        return bolts.indexOf(unit.getCurrentBolt());
    }

    private static void writeBoltIndex(WeaponUnit unit, int targetIndex) {
        int count = unit.getBolts().size();
        if (count <= 0) return;
        // Advances by the forward distance to the target, modulo the count. For example, with 4
        // bolts, current index 3 and target 1, it calls countFire(2).
        unit.countFire(Math.floorMod(targetIndex - readBoltIndex(unit), count));
    }

    /**
     * Lists match when they have equal size and each pair is either the same object or close
     * enough field by field. The offsets count as different when m_82557_ exceeds 1e-9. The float
     * fields use Float.compare, which treats NaN as equal to NaN and 0.0f as different from -0.0f.
     */
    private static boolean sameBolts(List<Bolt> current, List<Bolt> expected) {
        if (current.size() != expected.size()) return false;
        for (int index = 0; index < current.size(); index++) {
            Bolt a = current.get(index);
            Bolt b = expected.get(index);
            if (a == b) continue;
            if (a.offset.m_82557_(b.offset) > 1.0e-9
                    || Float.compare(a.barrelLength, b.barrelLength) != 0
                    || Float.compare(a.xRot, b.xRot) != 0
                    || Float.compare(a.yRot, b.yRot) != 0) {
                return false;
            }
        }
        return true;
    }
}
