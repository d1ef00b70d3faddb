/*
 * Once per vehicle tick, reads a list of part ids from a weapon unit's extended data and sets each
 * named part's structure-group rotation back to its base rotation. tick is the entry point. The
 * shared LAST_TICK map, keyed by unit, holds the vehicle tick count last handled, so a repeat call
 * in the same tick returns early. clearAll forgets that record. Debug notes report an empty id
 * list, parts that cannot be found and parts without a group.
 */
package org.zenmerio.rvp.weapon.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenmerio.rvp.debug.RVP_HitboxDebug;
import org.zenmerio.rvp.ext.WeaponUnitDataExt;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeGroup;

/**
 * 自转锁计算器：围绕部件 ID 列表逐项把对应 PartUnit 的
 * StructureGroup.rotation 重置为 baseRotation，使局部旋转归零。
 *
 * <p>幂等：以 vehicle.f_19797_ 为守护，一 tick 只计算一次。
 */
public final class RVP_FollowParentRotationHelper {

    private RVP_FollowParentRotationHelper() {}

    /** WeakHashMap：WeaponUnit 不再被引用时自动回收。 */
    private static final Map<WeaponUnit, Integer> LAST_TICK =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * 逐个部件 ID 把对应 PartUnit 的旋转复位为基础旋转。
     */
    public static void tick(WeaponUnit unit) {
        if (unit == null || unit.getVehicle() == null) return;
        int tickCount = unit.getVehicle().f_19797_;

        // 同一 tick 内只执行一次
        Integer last = LAST_TICK.get(unit);
        // The tick is recorded before the data check, so a unit without extended data or ids still
        // counts as handled for this tick.
        if (last != null && last == tickCount) return;
        LAST_TICK.put(unit, tickCount);

        // Units whose data lacks the extension are skipped without any debug note.
        if (!(unit.getData() instanceof WeaponUnitDataExt ext)) return;

        List<String> resourceLocationStrList = ext.ywzj_rvp$getFollowParentOnlyPartUnitIds();
        if (resourceLocationStrList.isEmpty()) {
            RVP_HitboxDebug.noteEmptyConfig(unit.getId());
            return;
        }
        RVP_HitboxDebug.noteUpdateEnter(unit.getId(), resourceLocationStrList);

        for (String id : resourceLocationStrList) {
            // Null or blank ids are passed over silently instead of being reported as missing
            // parts.
            if (id == null || id.isBlank()) continue;
            unit.getVehicle().getPartUnit(id).ifPresentOrElse(
                    RVP_FollowParentRotationHelper::resetLocalRotation,
                    () -> RVP_HitboxDebug.notePartMissing(id));
        }
    }

    /**
     * 清空所有 tick 记录。
     */
    public static void clearAll() {
        // After clearing, the next tick call for any unit runs in full, even within a tick already
        // handled.
        LAST_TICK.clear();
    }

    /**
     * 把一个 PartUnit 对应的 StructureGroup.rotation
     * 重置为 baseRotation 的深拷贝，使局部旋转归零。
     */
    private static void resetLocalRotation(PartUnit<?> partUnit) {
        VehicleCubeGroup g =
                partUnit.getStructureGroup();
        if (g == null || g.baseRotation == null) {
            RVP_HitboxDebug.noteGroupMissing(partUnit.getId());
            return;
        }
        // The angles are read before the rotation is replaced, so the debug note can show both the
        // before and after values in YXZ order.
        String before = String.valueOf(g.rotation.getEulerAnglesYXZ(new Vector3f()));
        // Assigning a fresh copy keeps later in-place changes to rotation from altering
        // baseRotation itself.
        g.rotation = new Quaternionf(g.baseRotation);
        RVP_HitboxDebug.noteReset(partUnit.getId(), before,
                String.valueOf(g.rotation.getEulerAnglesYXZ(new Vector3f())));
    }
}
