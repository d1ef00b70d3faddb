/*
 * Picks world-space aim points on vehicle targets from their oriented boxes (VehicleCubeOBB): the
 * centre of the largest box, a barrel box, a seeded random box for infrared lock, or a box
 * weighted by bone module type for module lock. Every random choice runs a 64-bit seed through
 * mix, so the same seed, target and box list always give the same pick. collectCubes gathers the
 * hull and attached-part boxes that the largest-box and IR paths share. Module lock instead reads
 * RVP_NamedVehicleObbs boxes and module data from RVP_VehicleHitboxFactorManager. Non-vehicle
 * targets give the caller's fallback or null.
 */
package org.zenmerio.rvp.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeOBB;

public final class RVP_AimPointResolver {
    /** IR 锁：包围盒对角线大于该值时直接取最大 OBB 中心，不做随机选盒。 */
    private static final double IR_LOCK_WHOLE_TARGET_DIAGONAL = 35.0D;

    /** IR 锁：体积小于最大部件 3% 的小块不参与随机选盒。 */
    private static final double IR_LOCK_MIN_VOLUME_RATIO = 0.03D;

    /** 模块锁时间分片（tick）。 */
    private static final int MODULE_AIM_SLICE_TICK = 40;

    private RVP_AimPointResolver() {
    }

    /**
     * 模块锁选板种子：由来源 id、目标 UUID 与时间分片混合而成，
     * 同一分片内结果稳定，跨分片重新摇取。*/
    public static long moduleAimSeed(int sourceId, Entity target, long slice) {
        // The two halves of the target's id are folded into one long, with the high half rotated
        // by 17 bits before the XOR; a null target contributes 0, so only sourceId and slice vary
        // the seed.
        long targetBits = 0L;
        if (target != null) {
            targetBits = target.m_20148_().getLeastSignificantBits()
                ^ Long.rotateLeft(target.m_20148_().getMostSignificantBits(), 17);
        }
        // Source id and slice are scaled by different odd constants and XORed in, so neighbouring
        // ids or slices land far apart after mix, while repeating a slice value reproduces the
        // same seed.
        return mix(targetBits ^ sourceId * -7046029254386353131L ^ slice * -4417276706812531889L);
    }

    /**
     * <strong>模块锁</strong>专用：按骨骼模块类型加权选 OBB。
     * 只在模块权重 > 0 且模块未被毁的盒子里随机；
     * 权重 = 模块权重 × sqrt(体积)（兼顾关键性与可捕面积）。
     *
     * @return 选中的 OBB key，若无任何可锁模块则 null
     */
    @Nullable
    public static RVP_NamedVehicleObbs.Key pickModuleObbKey(Entity target, long seed) {
        // Returns null when the target is not a vehicle or when m_213877_() is true.
        if (!(target instanceof AbstractVehicle vehicle) || vehicle.m_213877_()) {
            return null;
        }
        Map<String, Set<BoneModuleType>> modules =
            RVP_VehicleHitboxFactorManager.INSTANCE.resolveBoneModules(vehicle);
        if (modules.isEmpty()) {
            return null;
        }
        List<RVP_NamedVehicleObbs.Box> boxes = RVP_NamedVehicleObbs.collect(vehicle);
        if (boxes.isEmpty()) {
            return null;
        }
        // The weights array runs in parallel with boxes; entries left at 0 mark boxes that can
        // never be picked.
        double[] weights = new double[boxes.size()];
        double total = 0D;
        for (int i = 0; i < boxes.size(); i++) {
            RVP_NamedVehicleObbs.Box box = boxes.get(i);
            Set<BoneModuleType> set = modules.get(box.key().bone());
            double mw = moduleAimWeight(vehicle, box.key().bone(), set);
            if (mw <= 0D) {
                continue;
            }
            // Negative volumes clamp to 0 and the square root damps size: a barrel box (1.0) of
            // volume 16 weighs 4, and an engine box (0.9) of volume 25 weighs 4.5.
            double area = Math.max(0D, box.volume());
            area = Math.sqrt(area);
            double w = mw * area;
            if (w <= 0D) {
                continue;
            }
            weights[i] = w;
            total += w;
        }
        if (total <= 0D) {
            return null;
        }
        // 种子先扰动，再取高 53 位映射到 [0,1)，按累计权重区间选取
        double pick = ((mix(seed) >>> 11) * 0x1.0p-53) * total;
        // Walks the cumulative intervals: with weights 4 and 4.5 (total 8.5), a pick of 5 leaves 1
        // after the first box and -3.5 after the second, so the engine box wins; zero-weight boxes
        // are skipped and own no interval.
        for (int i = 0; i < boxes.size(); i++) {
            double w = weights[i];
            if (w <= 0D) {
                continue;
            }
            pick -= w;
            if (pick <= 0D) {
                return boxes.get(i).key();
            }
        }
        // 浮点尾差回退：取真正带权(w>0)的最末项，绝不落到 w<=0 的无关板。
        for (int i = boxes.size() - 1; i >= 0; i--) {
            if (weights[i] > 0D) {
                return boxes.get(i).key();
            }
        }
        return null;
    }

    /** 该 OBB 是否是模块锁的合法终点（存在且未毁的关键模块）。 */
    public static boolean isModuleAimKeyUsable(AbstractVehicle vehicle, RVP_NamedVehicleObbs.Key key) {
        // Uses the same weight rule as pickModuleObbKey, so a key stays usable only while its bone
        // still has a live module with weight above 0; a key picked earlier fails here once that
        // module is destroyed.
        if (vehicle == null || key == null) {
            return false;
        }
        Map<String, Set<BoneModuleType>> modules =
            RVP_VehicleHitboxFactorManager.INSTANCE.resolveBoneModules(vehicle);
        Set<BoneModuleType> set = modules.get(key.bone());
        return moduleAimWeight(vehicle, key.bone(), set) > 0D;
    }

    /** 板权 = 该板最佳(活着的)关键模块权重；无关键或全毁 → 0。 */
    private static double moduleAimWeight(
        AbstractVehicle vehicle,
        String bone,
        @Nullable Set<BoneModuleType> set
    ) {
        // A bone with no module set, or an empty one, scores 0 and is never a module-lock target.
        if (bone == null || set == null || set.isEmpty()) {
            return 0D;
        }
        double best = 0D;
        for (BoneModuleType type : set) {
            double w = moduleWeight(type);
            if (w <= 0D) {
                continue;
            }
            // Destroyed modules are skipped type by type: a bone with BARREL_DAMAGED (0.5) and
            // ENGINE (0.9) whose engine is destroyed scores 0.5.
            if (RVP_VehicleHitboxFactorManager.INSTANCE.isModuleDestroyed(vehicle.m_20148_(), bone, type)) {
                continue;
            }
            best = Math.max(best, w);
        }
        return best;
    }

    /**
     * 模块锁权重。权重为 0 的模块不作为锁定目标。*/
    private static double moduleWeight(BoneModuleType type) {
        // The switch expression has no default, so every BoneModuleType constant needs a case here
        // or the class will not compile; a 0 entry keeps that module from ever being picked.
        return switch (type) {
            case BARREL -> 1.0D;
            case BARREL_DAMAGED -> 0.5D;
            case TURRET_TRAVERSE -> 0.95D;
            case TURRET_TRAVERSE_DAMAGED -> 0.5D;
            case ENGINE -> 0.9D;
            case ENGINE_DAMAGED -> 0.45D;
            case MAINTENANCE -> 0D;
            case FCS -> 0.8D;
            case RADAR -> 0.75D;
            case IRST -> 0D;
            case EODAS -> 0D;
            case DIRCM -> 0.5D;
            case COUNTERMEASURE -> 0.45D;
            case APS -> 0.65D;
            case JAMMER -> 0.6D;
            case ECM_ACTIVE -> 0.6D;
            case ECM_PASSIVE -> 0.6D;
            case TRACK -> 0.5D;
            // ERA 不可主动锁
            case ERA -> 0D;
        };
    }

    /**
     * 载具：所有 {@code VehicleCubeOBB} 中<strong>体积最大</strong>的盒子的中心。
     * 无合法盒子或非载具时返回 {@code fallback}。*/
    public static Vec3 resolveLargestObbCenter(Entity target, Vec3 fallback) {
        if (!(target instanceof AbstractVehicle vehicle) || vehicle.m_213877_()) {
            return fallback;
        }
        // remote 载具只在客户端目标代理上解析
        if (vehicle.remote && !RVP_ClientActionsAccess.isRemoteVehicleTargetProxy(vehicle)) {
            return fallback;
        }
        List<VehicleCubeOBB> all = new ArrayList<>();
        collectCubes(vehicle, all);
        VehicleCubeOBB best = null;
        double bestVolume = -1.0D;
        // The strict > with a start of -1 lets a zero-volume box win if it is the only one. On
        // ties it keeps the first box collected, which favours hull boxes over part boxes.
        for (VehicleCubeOBB cube : all) {
            double v = cube.volume();
            if (v > bestVolume) {
                bestVolume = v;
                best = cube;
            }
        }
        if (best == null) {
            return fallback;
        }
        return centerOf(best);
    }

    /** 无 fallback 便捷重载（以目标自身包围盒中心兜底）。 */
    public static Vec3 resolveLargestObbCenter(Entity target) {
        // A null target falls back to Vec3.f_82478_; otherwise the fallback is m_82399_() of the
        // box from m_20191_().
        Vec3 fallback = target == null ? Vec3.f_82478_ : target.m_20191_().m_82399_();
        return resolveLargestObbCenter(target, fallback);
    }

    /**
     * 取载具<strong>炮管</strong> OBB 中心。
     * 仅取非 detached 的 {@link WeaponUnit} {@code getPartCubeOBBs()} 中属于炮管组且体积最大的盒子，
     * 与同一载具 {@link #resolveLargestObbCenter(Entity)} 的结果比较，取世界 y 更高的一点。
     * 无可用炮盒则退回最大 OBB 中心。
     */
    public static Vec3 resolveBarrelObbCenter(Entity target) {
        Vec3 fallback = target == null ? Vec3.f_82478_ : target.m_20191_().m_82399_();
        return resolveBarrelObbCenter(target, fallback);
    }

    /** 见 {@link #resolveBarrelObbCenter(Entity)}；非载具/不可用时退回 {@code fallback}。 */
    public static Vec3 resolveBarrelObbCenter(Entity target, Vec3 fallback) {
        if (!(target instanceof AbstractVehicle vehicle) || vehicle.m_213877_()) {
            return fallback;
        }
        if (vehicle.remote && !RVP_ClientActionsAccess.isRemoteVehicleTargetProxy(vehicle)) {
            return fallback;
        }
        VehicleCubeOBB bestBarrel = null;
        double bestBarrelVolume = -1.0D;
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            // Only attached WeaponUnit parts are scanned; their cubes are not checked against the
            // hull list.
            if (!(part instanceof WeaponUnit weapon) || part.isDetached()) {
                continue;
            }
            List<VehicleCubeOBB> cubes = weapon.getPartCubeOBBs();
            if (cubes == null) {
                continue;
            }
            for (VehicleCubeOBB cube : cubes) {
                if (cube == null) {
                    continue;
                }
                // 只认炮管组标记的盒子，取体积最大者
                double volume = cube.volume();
                // A cube must be strictly larger than the current best and be flagged by
                // isBarrelGroupCube; on ties the first one found across all weapon units is kept.
                if (!(volume <= bestBarrelVolume)
                    && RVP_VehicleHitboxFactorManager.isBarrelGroupCube(cube, weapon)) {
                    bestBarrelVolume = volume;
                    bestBarrel = cube;
                }
            }
        }
        if (bestBarrel == null) {
            // 无识别到的炮管盒时退回体积最大的盒子
            return resolveLargestObbCenter(vehicle, fallback);
        }
        Vec3 barrelCenter = centerOf(bestBarrel);
        // The largest-box centre is computed even when a barrel box exists, so if the hull box
        // sits above the barrel, the hull centre is returned instead.
        Vec3 bodyCenter = resolveLargestObbCenter(vehicle, fallback);
        // 取世界 y 更高的一点
        return barrelCenter.f_82480_ >= bodyCenter.f_82480_ ? barrelCenter : bodyCenter;
    }

    /**
     * 红外导引头专用锁点：
     * <ul>
     *   <li>在体积不小于最大部件 3% 的 CubeOBB 中按种子确定性随机选一个盒子的中心。</li>
     *   <li>包围盒对角线超过 35 格时直接取最大 OBB 中心。</li>
     * </ul>
     *
     * @param target   锁定的目标
     * @param seed     选盒种子
     * @param fallback 目标非载具/不可用时退回的兜底点
     */
    public static Vec3 resolveIrLockPoint(Entity target, long seed, Vec3 fallback) {
        // Unlike the other resolvers, any vehicle with remote set returns fallback here, with no
        // exception for client target proxies.
        if (!(target instanceof AbstractVehicle vehicle) || vehicle.m_213877_() || vehicle.remote) {
            return fallback;
        }
        // 对角线超过阈值的大目标直接取最大 OBB 中心
        AABB box = vehicle.m_20191_();
        double dx = box.m_82362_();
        double dy = box.m_82376_();
        double dz = box.m_82385_();
        // Squared lengths avoid a square root: a 30 x 10 x 20 box gives 900 + 100 + 400 = 1400,
        // above 35 squared (1225), so it takes the largest-box path.
        if (dx * dx + dy * dy + dz * dz > IR_LOCK_WHOLE_TARGET_DIAGONAL * IR_LOCK_WHOLE_TARGET_DIAGONAL) {
            return resolveLargestObbCenter(vehicle, fallback);
        }
        List<VehicleCubeOBB> all = new ArrayList<>();
        collectCubes(vehicle, all);
        if (all.isEmpty()) {
            return fallback;
        }
        double maxVolume = 0D;
        for (VehicleCubeOBB cube : all) {
            maxVolume = Math.max(maxVolume, cube.volume());
        }
        // With a largest box of volume 100 the floor is 3, so a box of 3 qualifies and one of 2.9
        // does not; zero-volume boxes are always excluded, and if every box is 0 the result is
        // fallback.
        double floor = maxVolume * IR_LOCK_MIN_VOLUME_RATIO;
        List<VehicleCubeOBB> eligible = new ArrayList<>(all.size());
        for (VehicleCubeOBB cube : all) {
            if (cube.volume() > 0D && cube.volume() >= floor) {
                eligible.add(cube);
            }
        }
        if (eligible.isEmpty()) {
            return fallback;
        }
        // The index refers to eligible, which keeps collectCubes order, so the same seed can land
        // on a different box if the vehicle's part list changes.
        return centerOf(eligible.get(pickIndex(seed, eligible.size())));
    }

    /** 由弹 id 与目标 UUID 得到的确定性锁定种子。 */
    public static long lockSeed(int projectileId, Entity target) {
        long targetBits = 0L;
        if (target != null) {
            targetBits = target.m_20148_().getLeastSignificantBits()
                ^ Long.rotateLeft(target.m_20148_().getMostSignificantBits(), 17);
        }
        // The id is added rather than XORed and no time slice is mixed in, so the seed stays fixed
        // for a given projectile id and target.
        return mix(targetBits + projectileId * -7046029254386353131L);
    }

    /**
     * 由种子确定性选下标：
     * ≤1 个候选恒返 0；否则用扰动过的种子做无符号取模。
     */
    static int pickIndex(long seed, int size) {
        if (size <= 1) {
            return 0;
        }
        // remainderUnsigned treats the mixed seed as unsigned, so negative values still map into
        // 0..size-1 instead of giving a negative index.
        return (int) Long.remainderUnsigned(mix(seed), size);
    }

    /** MurmurHash3 fmix64：对结构化种子做雪崩扰动。 */
    private static long mix(long value) {
        // Three shift-and-multiply rounds spread each input bit across the whole output, so seeds
        // that differ only slightly pick unrelated boxes.
        value ^= value >>> 33;
        value *= -49064778989728563L;   // 0xff51afd7ed558ccd
        value ^= value >>> 33;
        value *= -4265267296055464877L; // 0xc4ceb9fe1a85ec53
        value ^= value >>> 33;
        return value;
    }

    /** 收集车体（{@code vehicleCubeOBBs}）+ 全部非 detached 部件的 CubeOBB。 */
    private static void collectCubes(AbstractVehicle vehicle, List<VehicleCubeOBB> out) {
        // Hull boxes go in first, then attached part boxes in getPartUnits order; nulls at either
        // level are skipped, so callers see only non-null cubes.
        List<VehicleCubeOBB> vcubes = vehicle.getVehicleCubeOBBs();
        if (vcubes != null) {
            for (VehicleCubeOBB cube : vcubes) {
                if (cube != null) {
                    out.add(cube);
                }
            }
        }
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            if (part == null || part.isDetached()) {
                continue;
            }
            List<VehicleCubeOBB> cubes = part.getPartCubeOBBs();
            if (cubes == null) {
                continue;
            }
            for (VehicleCubeOBB cube : cubes) {
                if (cube != null) {
                    out.add(cube);
                }
            }
        }
    }

    /** 取 OBB 中心为 {@link Vec3}。 */
    private static Vec3 centerOf(VehicleCubeOBB cube) {
        // Copies the OBB centre's x, y and z into a new Vec3.
        return new Vec3(cube.obb().center().x, cube.obb().center().y, cube.obb().center().z);
    }
}
