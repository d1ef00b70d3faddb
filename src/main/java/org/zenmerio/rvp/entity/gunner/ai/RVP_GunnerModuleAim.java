/*
 * Chooses where a gunner aims at a ground vehicle, sticking to one named OBB part per 40-tick
 * slice. A per-gunner State remembers the target id, the slice and the chosen key, and a new key
 * is picked from a seed built from the gunner id, the target and the slice whenever any of these
 * change or the key is no longer usable. Aircraft and non-vehicles go straight to the largest-OBB
 * centre. resolveAimOffset turns the same point into an offset from the target's AABB centre.
 */
package org.zenmerio.rvp.entity.gunner.ai;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.util.RVP_AimPointResolver;
import org.zenmerio.rvp.util.RVP_NamedVehicleObbs;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;

/** 炮手瞄准地面载具时，按每 {@value #SLICE_TICK} 游戏刻内固定抽到的 OBB 部位进行瞄准。 */
public final class RVP_GunnerModuleAim {
    /** 抽位更新间隔（游戏刻）；进入新的时间片后重新抽取部位。 */
    private static final int SLICE_TICK = 40;

    /**
     * Weak keys let a gunner's cached pick disappear once the gunner itself is no longer
     * referenced.
     */
    private static final Map<GunnerEntity, State> STATES = new WeakHashMap<>();

    private RVP_GunnerModuleAim() {}

    /** 返回绝对瞄准点；目标非地面载具时与 {@link RVP_AimPointResolver#resolveLargestObbCenter} 一致。 */
    public static Vec3 resolve(GunnerEntity gunner, Entity target) {
        if (gunner == null || target == null) {
            // With no gunner, this returns the target's AABB centre; with no target, the
            // Vec3.f_82478_ constant.
            return target == null ? Vec3.f_82478_ : target.m_20191_().m_82399_();
        }
        if (!(target instanceof AbstractVehicle av)
                || target instanceof FixedWingVehicle
                || target instanceof RotaryWingVehicle) {
            return RVP_AimPointResolver.resolveLargestObbCenter(target);
        }

        State st = STATES.computeIfAbsent(gunner, k -> new State());
        // Example: tick 85 falls in slice 2, which keeps its pick until tick 120.
        long slice = gunner.f_19797_ / SLICE_TICK;
        boolean needPick = st.targetId != target.m_19879_()
                || st.slice != slice
                || st.key == null
                || !RVP_AimPointResolver.isModuleAimKeyUsable(av, st.key);
        if (needPick) {
            long seed = RVP_AimPointResolver.moduleAimSeed(gunner.m_19879_(), target, slice);
            st.key = RVP_AimPointResolver.pickModuleObbKey(target, seed);
            st.targetId = target.m_19879_();
            st.slice = slice;
        }
        if (st.key != null) {
            RVP_NamedVehicleObbs.Box b = RVP_NamedVehicleObbs.resolve(av, st.key);
            if (b != null) {
                return b.center();
            }
            // A key whose box no longer resolves is dropped, so the next call repicks, and this
            // call falls back to the largest OBB.
            st.key = null;
        }
        return RVP_AimPointResolver.resolveLargestObbCenter(target);
    }

    /** 相对目标 AABB 中心的瞄准偏移。 */
    public static Vec3 resolveAimOffset(GunnerEntity gunner, Entity target) {
        if (target instanceof AbstractVehicle
                && !(target instanceof FixedWingVehicle)
                && !(target instanceof RotaryWingVehicle)) {
            // Uses the same vehicle test as resolve, so offsets always come from the module pick.
            return resolve(gunner, target).m_82546_(target.m_20191_().m_82399_());
        }
        return Vec3.f_82478_;
    }

    /**
     * The defaults match no real target or slice, so the first call always picks.
     */
    private static final class State {
        private int targetId = -1;
        private long slice = Long.MIN_VALUE;
        private RVP_NamedVehicleObbs.Key key;
    }
}
