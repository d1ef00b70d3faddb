/*
 * Static helpers with no state of their own. Every call reads the bone-to-module map from
 * RVP_VehicleHitboxFactorManager and each bone's stage from RVP_ClientBoneModuleState through
 * RVP_DamagedPartWireframeHelper, so results follow whatever the client last received.
 * buildCategories produces the tabs. repairOrder merges the stored crew order with the vehicle's
 * damaged bones, and repairForecast trims each of those queues to the quotas of
 * RVP_MaintenanceService.
 */
package org.zenmerio.rvp.client.screen;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.client.resources.language.I18n;

import org.zenmerio.rvp.client.state.RVP_ClientBoneModuleState;
import org.zenmerio.rvp.client.state.RVP_ClientRepairOrderState;
import org.zenmerio.rvp.client.util.RVP_DamagedPartWireframeHelper;
import org.zenmerio.rvp.maintenance.RVP_MaintenanceService;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * What the equipment panel shows of a vehicle, from its configured module bones and the client's
 * copy of their state: the parts by kind, the repair queues and what the next maintenance repairs.
 * Stages are those of the damage wireframe: 0 intact, 1 damaged, 2 lost.
 */
final class RVP_EquipPanelData {
    /** Category keys in panel order, each with the modules that put a bone in it (first match wins). */
    private static final Map<String, Set<BoneModuleType>> KINDS = kinds();

    private RVP_EquipPanelData() {
    }

    /** One tab: its parts, and "intact/total" as summary. */
    record Category(String title, String summary, List<Row> rows) {
    }

    /**
     * One part (module bone). index numbers the parts across all tabs from 1; queueKey is the
     * repair queue it belongs to ("era" or "dev").
     */
    record Row(int index, String alias, @Nullable String extra, String boneName, boolean damaged, boolean active,
               @Nullable String queueKey) {
    }

    /** The bones the next use repairs, and how many of each kind one use repairs at most. */
    record Forecast(Set<String> bones, int eraQuota, int deviceQuota) {
    }

    /**
     * The LinkedHashMap keeps insertion order, and that order is the tab order. For example, a
     * bone carrying both ERA and ENGINE lands only in "armor", because "armor" comes first.
     */
    private static Map<String, Set<BoneModuleType>> kinds() {
        Map<String, Set<BoneModuleType>> kinds = new java.util.LinkedHashMap<>();
        kinds.put("armor", EnumSet.of(BoneModuleType.ERA));
        kinds.put("mobility", EnumSet.of(BoneModuleType.ENGINE, BoneModuleType.ENGINE_DAMAGED, BoneModuleType.TRACK));
        kinds.put("weapons", EnumSet.of(BoneModuleType.BARREL, BoneModuleType.BARREL_DAMAGED,
                BoneModuleType.TURRET_TRAVERSE, BoneModuleType.TURRET_TRAVERSE_DAMAGED));
        kinds.put("sensors", EnumSet.of(BoneModuleType.FCS, BoneModuleType.RADAR, BoneModuleType.IRST, BoneModuleType.EODAS));
        kinds.put("defense", EnumSet.of(BoneModuleType.DIRCM, BoneModuleType.COUNTERMEASURE, BoneModuleType.APS,
                BoneModuleType.JAMMER, BoneModuleType.ECM_ACTIVE, BoneModuleType.ECM_PASSIVE));
        kinds.put("support", EnumSet.of(BoneModuleType.MAINTENANCE));
        return kinds;
    }

    private static Map<String, Set<BoneModuleType>> modules(AbstractVehicle vehicle) {
        // Copying into a TreeMap sorts bones by name, which fixes both row order and index
        // numbering between calls.
        return new TreeMap<>(RVP_VehicleHitboxFactorManager.INSTANCE.resolveBoneModules(vehicle));
    }

    static boolean hasMaintenance(AbstractVehicle vehicle) {
        return RVP_VehicleHitboxFactorManager.INSTANCE.resolveMaintenanceModule(vehicle) != null;
    }

    /**
     * Gives stage 0, 1 or 2 by asking the client module state whether each of the bone's module
     * types is still active. A bone the manager does not list is judged with an empty type set.
     */
    static int boneStage(AbstractVehicle vehicle, String bone) {
        Set<BoneModuleType> types = RVP_VehicleHitboxFactorManager.INSTANCE.resolveBoneModules(vehicle)
                .getOrDefault(bone, Set.of());
        return RVP_DamagedPartWireframeHelper.stageFor(types,
                type -> RVP_ClientBoneModuleState.isModuleActive(vehicle.m_19879_(), bone, type));
    }

    private static boolean era(Set<BoneModuleType> types) {
        return types.contains(BoneModuleType.ERA);
    }

    /** Tabs in kind order, bones by name within; kinds without bones are left out. */
    static List<Category> buildCategories(AbstractVehicle vehicle) {
        Map<String, Set<BoneModuleType>> modules = modules(vehicle);
        List<Category> categories = new ArrayList<>();
        // Tracks bones that already have a row, so a bone whose modules span several kinds appears
        // in one tab only.
        Set<String> placed = new LinkedHashSet<>();
        // Runs across all tabs: with two armor rows, the first mobility row is numbered 3. Empty
        // kinds never advance the count, so the numbering has no gaps.
        int index = 0;
        for (Map.Entry<String, Set<BoneModuleType>> kind : KINDS.entrySet()) {
            List<Row> rows = new ArrayList<>();
            int intact = 0;
            for (Map.Entry<String, Set<BoneModuleType>> bone : modules.entrySet()) {
                // A bone whose modules match no kind never gets a row in any tab.
                if (placed.contains(bone.getKey()) || bone.getValue().stream().noneMatch(kind.getValue()::contains)) continue;
                placed.add(bone.getKey());
                int stage = boneStage(vehicle, bone.getKey());
                if (stage == 0) intact++;
                // damaged means stage 1 only and active means stage 0 only, so a lost bone (stage
                // 2) has both false. Every bone without ERA goes to the "dev" queue.
                rows.add(new Row(++index,
                        RVP_VehicleHitboxFactorManager.INSTANCE.resolveHitboxDisplayNameLocalized(vehicle, bone.getKey()),
                        moduleNames(bone.getValue()), bone.getKey(), stage == 1, stage == 0,
                        era(bone.getValue()) ? "era" : "dev"));
            }
            if (rows.isEmpty()) continue;
            // The summary counts intact rows against all rows of the tab; for example, 3 intact of
            // 5 gives "3/5".
            categories.add(new Category(I18n.m_118938_("gui.ywzj_rvp.equipment.category." + kind.getKey()),
                    intact + "/" + rows.size(), List.copyOf(rows)));
        }
        return categories;
    }

    /** The modules a bone carries, light stages left out, e.g. "Engine · Track". */
    private static String moduleNames(Set<BoneModuleType> types) {
        // Types ending in _DAMAGED are dropped, and the rest are sorted in enum order, translated
        // and joined. A bone with only such types yields null, which leaves Row.extra null.
        return types.stream().filter(type -> !type.name().endsWith("_DAMAGED")).sorted()
                .map(type -> I18n.m_118938_("gui.ywzj_rvp.equipment.module." + type.name().toLowerCase(java.util.Locale.ROOT)))
                .reduce((a, b) -> a + " · " + b).orElse(null);
    }

    /**
     * Each queue as maintenance works through it: the crew's queued bones of that kind still on the
     * vehicle, then the other damaged bones of that kind by name.
     */
    static RVP_ClientRepairOrderState.Order repairOrder(AbstractVehicle vehicle) {
        Map<String, Set<BoneModuleType>> modules = modules(vehicle);
        // The stored crew order for this vehicle. It may hold bones that are no longer configured
        // or that belong to the other kind, and queue filters those out.
        RVP_ClientRepairOrderState.Order stored = RVP_ClientRepairOrderState.get(vehicle.m_19879_());
        return new RVP_ClientRepairOrderState.Order(queue(vehicle, modules, stored.eraBones(), true),
                queue(vehicle, modules, stored.deviceBones(), false));
    }

    private static List<String> queue(AbstractVehicle vehicle, Map<String, Set<BoneModuleType>> modules,
                                      List<String> queued, boolean era) {
        // The LinkedHashSet keeps first-seen order and drops repeats, so a crew-queued bone that
        // is also damaged appears once, at its queued place.
        Set<String> result = new LinkedHashSet<>();
        for (String bone : queued) {
            // A crew-queued bone is kept whatever its stage, as long as it is still on the vehicle
            // and of this queue's kind.
            if (modules.containsKey(bone) && era(modules.get(bone)) == era) result.add(bone);
        }
        // Damaged bones then follow by name. For example, crew queue [b] with damaged bones a and
        // b gives [b, a].
        for (String bone : new TreeSet<>(modules.keySet())) {
            if (era(modules.get(bone)) == era && boneStage(vehicle, bone) > 0) result.add(bone);
        }
        return List.copyOf(result);
    }

    /** As the server picks them: the first damaged bones of each queue, up to that kind's quota. */
    static Forecast repairForecast(AbstractVehicle vehicle) {
        RVP_ClientRepairOrderState.Order order = repairOrder(vehicle);
        Set<String> bones = new LinkedHashSet<>();
        bones.addAll(firstDamaged(vehicle, order.eraBones(), RVP_MaintenanceService.ERA_QUOTA));
        bones.addAll(firstDamaged(vehicle, order.deviceBones(), RVP_MaintenanceService.DEVICE_QUOTA));
        // Set.copyOf keeps membership but not order, so callers can test whether a bone is in the
        // forecast but cannot read priority from it.
        return new Forecast(Set.copyOf(bones), RVP_MaintenanceService.ERA_QUOTA, RVP_MaintenanceService.DEVICE_QUOTA);
    }

    private static List<String> firstDamaged(AbstractVehicle vehicle, List<String> queue, int quota) {
        // Intact bones are skipped instead of using up quota. With quota 2 and queue [x intact, y,
        // z, w damaged], the result is [y, z].
        return queue.stream().filter(bone -> boneStage(vehicle, bone) > 0).limit(quota).toList();
    }
}
