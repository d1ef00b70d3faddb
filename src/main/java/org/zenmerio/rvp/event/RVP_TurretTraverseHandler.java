/*
 * Slows damaged turrets by lowering the weapon unit's yaw speed, then clamps each yaw change to
 * that speed. On each server vehicle move, apply maps inactive bone modules to a per-part stage: 2
 * for TURRET_TRAVERSE, 1 for TURRET_TRAVERSE_DAMAGED. It sets the reduced speeds, restores nominal
 * speed for parts no longer listed, and records the limited part ids in a weak per-vehicle map,
 * with one map for each side. Level ticks and both fire events then call constrainVehicle, which
 * rewrites any yaw that moved farther than the speed allows and refreshes OBBs. sightRotation
 * builds the sight orientation from vehicle, group and parent rotations interpolated by partial.
 */
package org.zenmerio.rvp.event;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.vehicle.BoneTurretTraverseConfig;
import org.zenmerio.rvp.vehicle.RVP_BoneModuleStateTable;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.api.event.VehicleFireEvent;
import org.zenmerio.vehicle.api.event.VehicleMoveEvent;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.structure.VehicleCubeGroup;

@Mod.EventBusSubscriber(modid = "ywzj_rvp")
public final class RVP_TurretTraverseHandler {
    /**
     * Part ids currently slowed, per vehicle, for each side. Weak keys let an entry disappear once
     * nothing else holds the vehicle. Values are the immutable copies written by apply.
     */
    private static final Map<AbstractVehicle, Set<String>> SERVER_LIMITED = new WeakHashMap<>();
    private static final Map<AbstractVehicle, Set<String>> CLIENT_LIMITED = new WeakHashMap<>();

    private RVP_TurretTraverseHandler() {
    }

    /**
     * receiveCanceled means speeds are refreshed even when another listener cancels the move.
     */
    @SubscribeEvent(receiveCanceled = true)
    public static void onVehicleMove(VehicleMoveEvent event) {
        AbstractVehicle vehicle = event.getVehicle();
        if (vehicle.m_9236_().m_5776_() || vehicle.m_213877_()) {
            return;
        }
        apply(vehicle, RVP_BoneModuleStateTable.getInactiveModules(vehicle.m_20148_()));
    }

    public static void apply(AbstractVehicle vehicle, Map<String, Set<BoneModuleType>> inactive) {
        Map<AbstractVehicle, Set<String>> limited = vehicle.m_9236_().m_5776_() ? CLIENT_LIMITED : SERVER_LIMITED;
        Set<String> previous = limited.getOrDefault(vehicle, Set.of());
        // Nothing was slowed before and nothing is inactive now, so no speed needs changing or
        // restoring.
        if (previous.isEmpty() && inactive.isEmpty()) {
            return;
        }

        Map<String, Integer> stages = new HashMap<>();
        inactive.forEach((bone, types) -> {
            // Full traverse loss wins over damage: a bone listing both types gets stage 2.
            int stage = types.contains(BoneModuleType.TURRET_TRAVERSE) ? 2
                    : types.contains(BoneModuleType.TURRET_TRAVERSE_DAMAGED) ? 1 : 0;
            if (stage == 0) return;
            BoneTurretTraverseConfig binding = RVP_VehicleHitboxFactorManager.INSTANCE
                    .resolveTurretTraverseConfig(vehicle, bone);
            // Several bones can map to one part, and merge keeps the highest stage, so bones at
            // stages 1 and 2 on the same part give 2. Bones without a traverse config are ignored.
            if (binding != null) stages.merge(binding.partId(), stage, Math::max);
        });
        for (String partId : previous) {
            // Stage 0 makes speedForStage return the nominal speed, which restores parts that were
            // limited last time but are not now.
            if (!stages.containsKey(partId)) setSpeed(vehicle, partId, 0);
        }
        stages.forEach((partId, stage) -> setSpeed(vehicle, partId, stage));
        // Removing the entry when it is empty lets the early return in apply fire on the next
        // move.
        if (stages.isEmpty()) limited.remove(vehicle);
        else limited.put(vehicle, Set.copyOf(stages.keySet()));
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !event.level.m_5776_()) constrainLevel(event.level);
    }

    public static void constrainLevel(Level level) {
        if (level == null) return;
        Map<AbstractVehicle, Set<String>> limited = level.m_5776_() ? CLIENT_LIMITED : SERVER_LIMITED;
        // The map holds vehicles from every level of that side, so vehicles in other levels or
        // with m_213877_ true are skipped.
        limited.forEach((vehicle, ids) -> {
            if (vehicle.m_9236_() != level || vehicle.m_213877_()) return;
            constrainVehicle(vehicle, ids);
        });
    }

    public static void constrain(WeaponUnit unit) {
        if (unit == null) return;
        AbstractVehicle vehicle = unit.getVehicle();
        Map<AbstractVehicle, Set<String>> limited = vehicle.m_9236_().m_5776_() ? CLIENT_LIMITED : SERVER_LIMITED;
        Set<String> parts = limited.get(vehicle);
        if (parts != null) constrainVehicle(vehicle, parts);
    }

    private static void constrainVehicle(AbstractVehicle vehicle, Set<String> partIds) {
        boolean corrected = false;
        for (String partId : partIds) {
            // Parts that are missing or are not weapon units are skipped.
            if (vehicle.getPartUnit(partId).orElse(null) instanceof WeaponUnit unit) {
                corrected |= constrainYaw(unit);
            }
        }
        // OBBs are rebuilt once per vehicle, and only when some yaw was changed.
        if (corrected) vehicle.updateOBBs();
    }

    /**
     * Highest priority bounds the yaw before lower-priority listeners of the same fire event read
     * the unit's rotation.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeFire(VehicleFireEvent.Pre event) {
        constrain(event.getWeapon().getWeaponUnit());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeFireEffects(VehicleFireEvent.Post event) {
        constrain(event.getWeapon().getWeaponUnit());
    }

    /**
     * True only when the unit's id is in the recorded set for its vehicle on the matching side.
     */
    public static boolean isLimited(WeaponUnit unit) {
        Map<AbstractVehicle, Set<String>> limited = unit.getVehicle().m_9236_().m_5776_()
                ? CLIENT_LIMITED : SERVER_LIMITED;
        return limited.getOrDefault(unit.getVehicle(), Set.of()).contains(unit.getId());
    }

    public static Quaternionf sightRotation(WeaponUnit unit, float partial) {
        Quaternionf rotation = sightBaseRotation(unit, partial);
        // Angles are in degrees. The view yaw is negated and the barrel self-rotation is added,
        // then yaw is applied before pitch.
        rotation.rotateY((float) Math.toRadians(-unit.getViewYRot(partial) - unit.yBarrelSelfRot));
        rotation.rotateX((float) Math.toRadians(unit.getViewXRot(partial) + unit.xBarrelSelfRot));
        return rotation;
    }

    public static Quaternionf sightBaseRotation(WeaponUnit unit, float partial) {
        AbstractVehicle vehicle = unit.getVehicle();
        Quaternionf rotation = vehicle.rotYXZ(partial);
        // Falls back to xTurnGroup when the unit has no structure group. With neither group, only
        // the vehicle rotation is used.
        VehicleCubeGroup group = unit.getStructureGroup() != null ? unit.getStructureGroup() : unit.xTurnGroup;
        if (group != null) {
            rotation.mul(group.baseRotation);
            if (group.parent != null) {
                // Each ancestor group's rotation is slerped from rotationO to rotation by partial,
                // or copied as is when rotationO is null, so the sight follows parent turrets
                // between ticks.
                rotation.mul(group.parent.globalTransform(
                        Vec3.f_82478_,
                        false,
                        g -> g.rotationO == null
                                ? new Quaternionf(g.rotation)
                                : new Quaternionf(g.rotationO).slerp(g.rotation, partial),
                        g -> g.offset
                ).rotation());
            }
        }
        return rotation;
    }

    private static boolean constrainYaw(WeaponUnit unit) {
        float speed = unit.getYRotSpeed();
        // A non-finite or negative speed means no limit, and the yaw is left untouched.
        if (!Float.isFinite(speed) || speed < 0) return false;
        float delta = Mth.m_14177_(unit.getYRot() - unit.yRotO);
        float bounded = Mth.m_14036_(delta, -speed, speed);
        // Within this tolerance the step already respects the speed, so nothing is written and
        // false is returned.
        if (Math.abs(delta - bounded) <= 1e-5F) return false;
        float yaw = Mth.m_14177_(unit.yRotO + bounded);
        // yRotO is shifted so that the gap from yRotO to the new yaw equals the bounded step,
        // keeping interpolation consistent with the clamped turn.
        unit.yRotO = yaw - bounded;
        unit.setYRot(yaw);
        VehicleCubeGroup yawGroup = unit.getStructureGroup();
        VehicleCubeGroup pitchGroup = unit.xTurnGroup;
        // keep the previous-tick rotations so interpolation is not reset by updateRot()
        Quaternionf previousYaw = yawGroup == null ? null : yawGroup.rotationO;
        Quaternionf previousPitch = pitchGroup == null ? null : pitchGroup.rotationO;
        unit.updateRot();
        if (yawGroup != null) yawGroup.rotationO = previousYaw;
        if (pitchGroup != null) pitchGroup.rotationO = previousPitch;
        return true;
    }

    private static void setSpeed(AbstractVehicle vehicle, String partId, int stage) {
        if (vehicle.getPartUnit(partId).orElse(null) instanceof WeaponUnit unit) {
            // The nominal speed is read from the unit's data rather than its current speed, so
            // repeated calls do not compound the reduction.
            float nominal = ((WeaponUnitData) (Object) unit.getData()).getRotInfo().yRotSpeed;
            if (Float.isFinite(nominal)) unit.setYRotSpeed(speedForStage(nominal, stage));
        }
    }

    static float speedForStage(float nominal, int stage) {
        // Zero or negative nominal speeds are returned unchanged. For example, a nominal speed of
        // 10 gives 3.0 at stage 1 and 0.01, a near stop, at stage 2; any other stage returns 10.
        if (nominal <= 0) return nominal;
        return switch (stage) {
            case 2 -> 0.01F;
            case 1 -> nominal * 0.30F;
            default -> nominal;
        };
    }
}
