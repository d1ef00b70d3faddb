/*
 * Connects a gunner's tactical directive to a shared fixed-wing flight session. Per-gunner state
 * is stored in the gunner's behavior runtime under one key. offerParameters picks the
 * highest-priority profile for each tick. apply resolves the selected weapon's range envelope,
 * builds a policy Input, asks RVP_GunnerFlightPolicy for a Decision and submits its request to the
 * session, keeping the new policy state only if the submit is accepted. allowFire checks the
 * session's feedback against that stored state to gate shooting, and release closes the session
 * and drops the state, so the next call starts from the initial policy state.
 */
package org.zenmerio.rvp.entity.gunner.flight;

import java.lang.ref.WeakReference;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.entity.gunner.ai.GunnerBrain;
import org.zenmerio.rvp.entity.gunner.ai.profile.GunnerProfile;
import org.zenmerio.rvp.entity.gunner.ai.profile.GunnerProfileManager;
import org.zenmerio.rvp.entity.gunner.behavior.action.RVP_GunnerActionGateway;
import org.zenmerio.rvp.entity.gunner.behavior.action.RVP_GunnerActionResult;
import org.zenmerio.rvp.entity.gunner.behavior.api.RVP_GunnerBehaviorRuntime;
import org.zenmerio.rvp.flight.RVP_FlightTickService;
import org.zenmerio.rvp.flight.RVP_FlightTuning;
import org.zenmerio.rvp.flight.RVP_FlightTypes;
import org.zenmerio.rvp.uav.RVP_UavLoiterManager;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_Range;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;
import org.zenmerio.vehicle.entity.weapon.AmmoEntity;
import org.zenmerio.vehicle.util.EntityUtil;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

public final class RVP_GunnerFlightAdapter {
    /**
     * Key for the Runtime record in the behavior runtime; allowFire and release only read it,
     * while runtime() creates it on demand.
     */
    private static final String STATE_KEY = "rvp:shared_fixed_wing";

    private RVP_GunnerFlightAdapter() {
    }

    public static boolean enabled(GunnerEntity gunner, AbstractVehicle vehicle) {
        return false;
    }

    /**
     * The highest priority offered within one value of gunner.f_19797_ wins; ties keep the first
     * offer because the test is strict. For example, offers of 2 then 5 in the same tick store the
     * profile of 5, and the first offer on the next tick wins again because the priority resets to
     * Integer.MIN_VALUE. The stored profile itself is not cleared on reset.
     */
    public static void offerParameters(GunnerEntity gunner, GunnerProfile profile, int priority) {
        Runtime state = runtime(gunner);
        if (state.parameterTick != gunner.f_19797_) {
            state.parameterTick = gunner.f_19797_;
            state.priority = Integer.MIN_VALUE;
        }
        if (priority > state.priority) {
            state.priority = priority;
            state.profile = profile;
        }
    }

    /**
     * Either exception type from the checked path closes the session and discards all flight state
     * before INVALID is returned.
     */
    public static RVP_GunnerActionResult apply(GunnerEntity gunner, FixedWingVehicle vehicle, Directive directive) {
        try {
            return applyChecked(gunner, vehicle, directive);
        } catch (IllegalArgumentException | IllegalStateException e) {
            release(gunner);
            return RVP_GunnerActionResult.INVALID;
        }
    }

    private static RVP_GunnerActionResult applyChecked(GunnerEntity gunner, FixedWingVehicle vehicle, Directive directive) {
        Runtime state = runtime(gunner);
        // Returns before any session is acquired, so a locked or disallowed vehicle leaves
        // existing state untouched.
        if (!enabled(gunner, vehicle) || RVP_UavLoiterManager.isControlLocked(vehicle.m_20148_())) {
            return RVP_GunnerActionResult.OCCUPIED;
        }
        // The offered profile is used only in SEAD mode and only if one was ever offered;
        // otherwise the directive's own profile applies.
        GunnerProfile profile = directive.seadMode() != 0 && state.profile != null
                ? state.profile : directive.profile();
        if (state.session == null || !state.session.valid()) {
            // The gunner is held weakly so the session's validity predicate does not keep it
            // alive. The captured generation invalidates the session once the profile manager's
            // generation changes.
            WeakReference<GunnerEntity> ref = new WeakReference<>(gunner);
            long generation = GunnerProfileManager.INSTANCE.getGeneration();
            state.generation = generation;
            state.session = RVP_FlightTickService.acquire(vehicle, gunner.m_20148_(), current -> {
                GunnerEntity occupant = ref.get();
                return occupant != null && occupant.m_6084_()
                        && occupant.m_20202_() == current
                        && GunnerBrain.isDriverSeat(current, occupant)
                        && GunnerProfileManager.INSTANCE.getGeneration() == generation
                        && !RVP_UavLoiterManager.isControlLocked(current.m_20148_());
            });
            // A null session means acquire refused this gunner, which is reported as OCCUPIED.
            if (state.session == null) {
                return RVP_GunnerActionResult.OCCUPIED;
            }
        }
        Entity target = directive.target();
        WeaponUnit weaponUnit = GunnerBrain.resolveControlledWeaponUnit(
                vehicle, vehicle.getOwnOperatorUnit(gunner), true);
        boolean guided = false;
        double minimumRange = 0.0;
        // Default range window used when no weapon resolves; it matches the 600 in the policy's
        // initial State.
        double maximumRange = 600.0;
        if (target != null && weaponUnit != null) {
            int index = RVP_GunnerActionGateway.INSTANCE.weapons()
                    .findWeaponIndex(weaponUnit, target, null);
            if (index >= 0) {
                @SuppressWarnings({"rawtypes", "unchecked"})
                AbstractVehicleWeapon<?> selected = weaponUnit.proxyWeapon((AbstractVehicleWeapon) weaponUnit.getIndexedWeapons().get(index));
                AbstractVehicleWeapon<?> data = RVP_WeaponResolveHelper.unwrap(selected);
                if (data instanceof RVP_WeaponBase typed) {
                    RVP_WeaponData weapon = (RVP_WeaponData) typed.getData();
                    guided = weapon.isHomingProjectile() || weapon.isGPSMissile();
                    RVP_Range<Float> envelope = weapon.resolveLaunchGuidanceConfig().targetDistanceRange();
                    // The envelope spans from the first interval's lower bound to the last
                    // interval's upper bound. An open lower end becomes 0 and an open upper end
                    // becomes 4096. Guided weapons without an envelope get 2000 instead of the 600
                    // default.
                    if (envelope != null) {
                        List<RVP_Range.Interval<Float>> intervals = envelope.intervals();
                        RVP_Range.Interval<Float> firstInterval = intervals.get(0);
                        RVP_Range.Interval<Float> lastInterval = intervals.get(intervals.size() - 1);
                        minimumRange = firstInterval.lower() == null ? 0.0 : firstInterval.lower().floatValue();
                        maximumRange = lastInterval.upper() == null ? 4096.0 : lastInterval.upper().floatValue();
                    } else if (guided) {
                        maximumRange = 2000.0;
                    }
                }
            }
        }
        // The remembered mission counts as destroyed only if its entity is still found by id but
        // fails the m_6084_ check; a missing entity does not count.
        Entity oldTarget = state.policy.missionId() < 0 ? null : vehicle.m_9236_().m_6815_(state.policy.missionId());
        boolean destroyed = state.policy.missionId() >= 0 && oldTarget != null && !oldTarget.m_6084_();
        // Without a home position, the vehicle's current position serves as home, so the policy's
        // return and patrol geometry centre on the aircraft.
        Vec3 home = gunner.getHomePos() == null ? vehicle.m_20182_() : gunner.getHomePos();
        // Both the vehicle's speed and the target velocity are multiplied by 20 so they share one
        // scale. The agl value is vehicle height minus ground height at the vehicle.
        RVP_GunnerFlightPolicy.Input input = new RVP_GunnerFlightPolicy.Input(
                gunner.m_20148_().toString(), vehicle.m_20194_().m_129921_(),
                vector(vehicle.m_20182_()), vehicle.m_146908_(), vehicle.m_20184_().m_82553_() * 20.0,
                vehicle.m_20186_() - EntityUtil.getGroundY(vehicle.m_9236_(), vehicle.m_20182_()),
                vehicle.m_9236_().m_8055_(vehicle.m_20183_().m_7495_()).m_280296_(), vector(home),
                target == null ? -1 : target.m_19879_(), target == null ? null : vector(target.m_20182_()),
                target == null ? null : vector(target.m_20184_().m_82490_(20.0)), guided,
                target instanceof FixedWingVehicle || target instanceof RotaryWingVehicle,
                target instanceof AmmoEntity, destroyed, minimumRange, maximumRange, profile.getFixedwingCruiseAltitudeMin(),
                profile.getFixedwingCruiseAltitudeMax(), profile.getFixedwingCombatRadiusMax(),
                profile.getAirAttackPhaseTick(), profile.getAirDisengagePhaseTick(), directive.seadMode());
        RVP_GunnerFlightPolicy.Decision decision = RVP_GunnerFlightPolicy.decide(input, state.policy);
        // If the session rejects the request, the stored policy state is not advanced, so the next
        // call recomputes from the same previous state and revision.
        if (!state.session.submit(decision.request(), RVP_FlightTuning.responsiveFlight(), 3)) {
            return RVP_GunnerActionResult.GATED;
        }
        state.policy = decision.state();
        state.attack = decision.attackGeometry();
        state.guided = guided;
        // allowFire requires the target it is asked about to match this id.
        state.weaponTarget = target == null ? -1 : target.m_19879_();
        return RVP_GunnerActionResult.EXECUTED;
    }

    /**
     * Whether the current flight feedback permits firing at the target.
     */
    public static boolean allowFire(GunnerEntity gunner, Entity target) {
        // Every check must pass. The session must be valid, the weapon target must match, and the
        // last execution must have been applied. The feedback must come from the current server
        // tick, carry the policy revision and the gunner's goal id, and not be RECOVERING or
        // LIMITED.
        Runtime state = gunner.getBehaviorRuntime().getState(STATE_KEY, Runtime.class);
        if (state == null || state.session == null || !state.session.valid()
                || state.weaponTarget != target.m_19879_()
                || state.session.executionResult() == null
                || !state.session.executionResult().applied()) {
            return false;
        }
        RVP_FlightTypes.Feedback feedback = state.session.feedback();
        if (feedback == null || feedback.tick() != gunner.m_20194_().m_129921_()
                || feedback.revision() != state.policy.revision()
                || !feedback.goalId().equals(gunner.m_20148_().toString())
                || feedback.status() == RVP_FlightTypes.Status.RECOVERING
                || feedback.status() == RVP_FlightTypes.Status.LIMITED) {
            return false;
        }
        // Interception targets skip the attack-geometry and error checks.
        if (target instanceof AmmoEntity) {
            return true;
        }
        // Guided weapons tolerate 40 of heading and altitude error; unguided ones allow 8 of
        // heading and 15 of altitude.
        return state.attack
                && Math.abs(feedback.headingError()) <= (state.guided ? 40.0 : 8.0)
                && Math.abs(feedback.altitudeError()) <= (state.guided ? 40.0 : 15.0);
    }

    /**
     * Safe to call without state; afterwards runtime() builds a fresh Runtime whose policy is
     * State.initial().
     */
    public static void release(GunnerEntity gunner) {
        Runtime state = gunner.getBehaviorRuntime().getState(STATE_KEY, Runtime.class);
        if (state != null && state.session != null) {
            state.session.close();
        }
        gunner.getBehaviorRuntime().removeState(STATE_KEY);
    }

    /**
     * Lazily creates and registers the Runtime so apply and offerParameters always get a non-null
     * state.
     */
    private static Runtime runtime(GunnerEntity gunner) {
        RVP_GunnerBehaviorRuntime runtime = gunner.getBehaviorRuntime();
        Runtime state = runtime.getState(STATE_KEY, Runtime.class);
        if (state == null) {
            state = new Runtime();
            runtime.putState(STATE_KEY, state);
        }
        return state;
    }

    private static RVP_FlightTypes.Vector vector(Vec3 value) {
        return new RVP_FlightTypes.Vector(value.f_82479_, value.f_82480_, value.f_82481_);
    }

    /**
     * behaviorId is carried but not read by this adapter; seadMode is passed straight into the
     * policy input.
     */
    public record Directive(String behaviorId, Entity target, GunnerProfile profile, int seadMode) {
    }

    /**
     * Mutable per-gunner record that persists across ticks in the behavior runtime and links
     * apply, offerParameters, allowFire and release.
     */
    private static final class Runtime {
        private RVP_FlightTickService.Session session;
        private RVP_GunnerFlightPolicy.State policy = RVP_GunnerFlightPolicy.State.initial();
        private GunnerProfile profile;
        private int priority = Integer.MIN_VALUE;
        /**
         * The tick of the last offer; -1 makes the first offer always reset the priority.
         */
        private int parameterTick = -1;
        private int weaponTarget = -1;
        /**
         * Set from the policy Decision's attack flag; allowFire needs it true for non-interception
         * targets.
         */
        private boolean attack;
        private boolean guided;
        private long generation;
    }
}
