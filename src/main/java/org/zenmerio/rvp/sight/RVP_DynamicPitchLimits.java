/*
 * Overrides the maximum pitch of vehicle weapon units while they are scoped or carry a rear
 * depression block config, and puts it back once neither holds. Each pass walks the given entities
 * and rewrites the limit of every qualifying weapon from a baseline recorded on first override. It
 * then restores units left over from the previous pass. The server runs this at the start of each
 * level tick using the scope state table, and the client calls tickClient with its zoomed part;
 * the two sides keep separate maps and sets.
 */
package org.zenmerio.rvp.sight;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.config.RVP_RearDepressionBlockConfig;
import org.zenmerio.rvp.config.RVP_SightFireDisguiseConfig;
import org.zenmerio.rvp.ext.WeaponUnitDataExt;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.RotatableUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

@Mod.EventBusSubscriber(modid = "ywzj_rvp")
public final class RVP_DynamicPitchLimits {
    private static final float REAR_CENTER_YAW_DEG = 180.0f;
    /**
     * Baseline max pitch per unit, captured before the first override and removed on restore; weak
     * keys let discarded units drop out without a restore.
     */
    private static final Map<WeaponUnit, Float> SERVER_BASE_MAX = new WeakHashMap<>();
    /**
     * Units overridden in the last server pass; restoreAllExcept compares against it to find units
     * to revert.
     */
    private static final Set<WeaponUnit> SERVER_APPLIED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<WeaponUnit, Float> CLIENT_BASE_MAX = new WeakHashMap<>();
    private static final Set<WeaponUnit> CLIENT_APPLIED = Collections.newSetFromMap(new WeakHashMap<>());

    private RVP_DynamicPitchLimits() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        if (!(event.level instanceof ServerLevel level)) {
            return;
        }

        // Apply must run before restore, because restoreAllExcept needs the full set of units that
        // still qualify this tick.
        Set<WeaponUnit> shouldApply = applyVehicles(level.m_142646_().m_142273_(), scopedUnits(level), false);
        restoreAllExcept(shouldApply, false);
    }

    public static void tickClient(Iterable<Entity> entities, WeaponUnit zoomedPart) {
        // A null zoomed part yields an empty scope set, so only rear-config units are kept
        // overridden.
        Set<WeaponUnit> shouldApply = applyVehicles(entities, zoomedPart == null ? Set.of() : Set.of(zoomedPart), true);
        restoreAllExcept(shouldApply, true);
    }

    private static Set<WeaponUnit> applyVehicles(Iterable<Entity> entities, Set<WeaponUnit> scopedParts, boolean client) {
        Set<WeaponUnit> shouldApply = new HashSet<>();
        if (entities == null) {
            return shouldApply;
        }
        for (Entity entity : entities) {
            if (!(entity instanceof AbstractVehicle vehicle)) {
                continue;
            }
            for (PartUnit<?> unit : vehicle.getPartUnits()) {
                if (!(unit instanceof WeaponUnit weapon)) {
                    continue;
                }
                boolean usingScope = scopedParts.contains(weapon);
                RVP_RearDepressionBlockConfig config = rearConfig(weapon);
                // Units with neither a scope nor a rear config are left out of the result, so
                // restoreAllExcept reverts any override they still carry.
                if (!usingScope && config == null) {
                    continue;
                }
                apply(weapon, usingScope, config, client);
                shouldApply.add(weapon);
            }
        }
        return shouldApply;
    }

    private static void apply(WeaponUnit unit, boolean usingScope, RVP_RearDepressionBlockConfig config, boolean client) {
        Map<WeaponUnit, Float> bases = maxBases(client);
        // computeIfAbsent keeps the first recorded max, because setXRotMax changes what getXRotMax
        // returns; re-reading it would stack compensation, e.g. base 10 plus 5 becoming 15, then
        // 20.
        float baseMax = bases.computeIfAbsent(unit, RotatableUnit::getXRotMax);
        float limitMax = baseMax + cameraCompensation(unit, usingScope);
        if (config != null) {
            // The yaw's offset from the 180 degree rear center goes through m_14177_ and is taken
            // as an absolute distance for rearWeight.
            float rearWeight = rearWeight(Math.abs(Mth.m_14177_(unit.getYRot() - REAR_CENTER_YAW_DEG)), config);
            // Inside the rear sector the max pitch is clamped to at most zero, blending out toward the sides.
            float limitedMax = Math.min(baseMax, 0.0f);
            limitMax = Mth.m_14179_(rearWeight, limitedMax, limitMax);
        }

        unit.setXRotMax(limitMax);
        // Only the client's scoped unit has its current aim pulled back inside the new bounds,
        // each shifted by xSelfRot.
        if (client && usingScope) {
            float maxAllowed = limitMax - unit.xSelfRot;
            float minAllowed = unit.getXRotMin() - unit.xSelfRot;
            unit.setXAimRot(Mth.m_14036_(unit.getXAimRot(), minAllowed, maxAllowed));
        }
    }

    private static float cameraCompensation(WeaponUnit unit, boolean usingScope) {
        if (!usingScope) {
            return 0.0f;
        }
        RVP_SightFireDisguiseConfig config = sightConfig(unit);
        return config == null ? 0.0f : config.cameraDepressionCompensationDeg();
    }

    private static float rearWeight(float deltaFromRearCenter, RVP_RearDepressionBlockConfig config) {
        float hardLimit = config.halfAngleDeg();
        float blend = config.blendDeg();
        // A non-positive blend gives a hard edge, with weight 0 up to the half angle and 1 beyond
        // it, and avoids dividing by zero.
        if (blend <= 0.0f) {
            return deltaFromRearCenter <= hardLimit ? 0.0f : 1.0f;
        }
        // Linear ramp across the blend band, passed through m_14036_ with bounds 0 and 1; e.g.
        // half angle 30, blend 20, delta 40 gives (40 - 30) / 20 = 0.5.
        return Mth.m_14036_((deltaFromRearCenter - hardLimit) / blend, 0.0f, 1.0f);
    }

    private static void restoreAllExcept(Set<WeaponUnit> shouldApply, boolean client) {
        Set<WeaponUnit> applied = appliedSet(client);
        Map<WeaponUnit, Float> bases = maxBases(client);
        // A unit overridden last pass but absent now gets its baseline back, or keeps its current
        // max if none was recorded, and loses the baseline so a later override records a fresh
        // one.
        applied.removeIf(unit -> {
            if (shouldApply.contains(unit)) {
                return false;
            }
            unit.setXRotMax(bases.getOrDefault(unit, unit.getXRotMax()));
            bases.remove(unit);
            return true;
        });
        applied.addAll(shouldApply);
    }

    /**
     * Maps each player's unexpired scope state to its weapon unit, skipping missing vehicles, bad
     * indexes and non-weapon parts.
     */
    private static Set<WeaponUnit> scopedUnits(ServerLevel level) {
        Set<WeaponUnit> out = new HashSet<>();
        long gameTime = level.m_46467_();
        for (ServerPlayer player : level.m_6907_()) {
            RVP_ScopeViewStateTable.ScopeState state = RVP_ScopeViewStateTable.get(player, gameTime);
            if (state == null) {
                continue;
            }
            Entity entity = level.m_6815_(state.vehicleId());
            if (!(entity instanceof AbstractVehicle vehicle)) {
                continue;
            }
            int index = state.partUnitIndex();
            if (index < 0 || index >= vehicle.getPartUnits().size()) {
                continue;
            }
            if (vehicle.getPartUnits().get(index) instanceof WeaponUnit weapon) {
                out.add(weapon);
            }
        }
        return out;
    }

    private static RVP_RearDepressionBlockConfig rearConfig(WeaponUnit unit) {
        // Null when the unit data lacks the extension, which makes the unit qualify only while
        // scoped.
        return unit.getData() instanceof WeaponUnitDataExt ext ? ext.ywzj_rvp$getRearDepressionBlock() : null;
    }

    private static RVP_SightFireDisguiseConfig sightConfig(WeaponUnit unit) {
        return unit.getData() instanceof WeaponUnitDataExt ext ? ext.ywzj_rvp$getSightFireDisguise() : null;
    }

    private static Map<WeaponUnit, Float> maxBases(boolean client) {
        return client ? CLIENT_BASE_MAX : SERVER_BASE_MAX;
    }

    private static Set<WeaponUnit> appliedSet(boolean client) {
        return client ? CLIENT_APPLIED : SERVER_APPLIED;
    }
}
