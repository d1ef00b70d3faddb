/*
 * Runs once per server tick from GunnerEntity. It follows which vehicle the gunner rides and
 * releases everything when that changes, rebuilds the behaviour list when the profile or the
 * manager's generation changes, and works out the seat role, weapon station and capability set. A
 * fresh context is built each tick and behaviours are entered or exited by applicability. For each
 * stage the intents are collected, run settles conflicts, and execute hands each winner to the
 * action gateway. If no movement intent ran and the profile drives, the vehicle is told to idle.
 */
package org.zenmerio.rvp.entity.gunner.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.entity.gunner.ai.profile.GunnerProfile;
import org.zenmerio.rvp.entity.gunner.ai.profile.GunnerProfileManager;
import org.zenmerio.rvp.entity.gunner.behavior.action.RVP_GunnerActionGateway;
import org.zenmerio.rvp.entity.gunner.behavior.action.RVP_GunnerActionResult;
import org.zenmerio.rvp.entity.gunner.behavior.api.RVP_GunnerBehaviorContext;
import org.zenmerio.rvp.entity.gunner.behavior.api.RVP_GunnerBehaviorIntent;
import org.zenmerio.rvp.entity.gunner.behavior.api.RVP_GunnerBehaviorRuntime;
import org.zenmerio.rvp.entity.gunner.behavior.api.RVP_IGunnerBehavior;
import org.zenmerio.rvp.entity.gunner.behavior.runtime.RVP_GunnerObservationService;
import org.zenmerio.rvp.entity.gunner.flight.RVP_GunnerFlightAdapter;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.vehicle.custom.weapon.data.VehicleMissileWeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleRocketWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.RotaryWingVehicle;
import org.zenmerio.vehicle.entity.vehicle.TrackedVehicle;
import org.zenmerio.vehicle.entity.vehicle.WheeledVehicle;
import org.zenmerio.vehicle.util.EntityUtil;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * A gunner's decisions each server tick while it rides a vehicle. Its profile's behaviours plan the
 * stages in order (TARGET, SUPPORT, TACTICS); after each stage the intents are settled per channel
 * and resource key (highest priority, then earliest plan order) and the winners run through the
 * action gateway in plan order, each told its result, the losers GATED. The target the TARGET stage
 * sets is what the later stages see.
 */
public final class GunnerBrain {
    private static final RVP_GunnerActionGateway ACTIONS = RVP_GunnerActionGateway.INSTANCE;

    private final GunnerEntity gunner;
    @Nullable
    private AbstractVehicle vehicle;
    private boolean driver;
    @Nullable
    private WeaponUnit weaponUnit;
    @Nullable
    private GunnerProfile profile;
    /**
     * Together with a null profile, this makes the first tick on a vehicle see a mismatch and
     * build the behaviour list.
     */
    private long generation = Long.MIN_VALUE;
    /**
     * Sorted highest priority first; onEnter, onExit and plan are called in this order.
     */
    private List<RVP_IGunnerBehavior> behaviors = List.of();
    /** Behaviours entered and not yet exited, by identity. */
    private final Set<RVP_IGunnerBehavior> active = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    public GunnerBrain(GunnerEntity gunner) {
        this.gunner = gunner;
    }

    /** Seat 0 drives. */
    public static boolean isDriverSeat(@Nullable AbstractVehicle vehicle, @Nullable Entity occupant) {
        // Compares with the vehicle's driver entity; which seat that is, getDriver decides.
        return vehicle != null && occupant != null && vehicle.getDriver() == occupant;
    }

    /**
     * The station the gunner fights with: the one its seat operates; for a driver whose seat has
     * none (a pilot), the vehicle's first armed station nobody else operates.
     */
    @Nullable
    public static WeaponUnit resolveControlledWeaponUnit(AbstractVehicle vehicle, @Nullable PartUnit<?> operatorUnit,
            boolean driverFallback) {
        // A seat bound to a weapon station always uses it, even when the station holds no weapons.
        if (operatorUnit instanceof WeaponUnit unit) {
            return unit;
        }
        if (!driverFallback || vehicle == null) {
            return null;
        }
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            // Part order decides. Example: with stations [turret manned by a passenger, unmanned
            // pod with weapons] a driver gets the pod.
            if (part instanceof WeaponUnit unit && !unit.getIndexedWeapons().isEmpty() && !operatedByOther(vehicle, unit)) {
                return unit;
            }
        }
        return null;
    }

    private static boolean operatedByOther(AbstractVehicle vehicle, WeaponUnit unit) {
        Entity driver = vehicle.getDriver();
        for (AbstractVehicle.Seat seat : vehicle.seats) {
            // An occupied seat on this station counts as another operator unless its passenger is
            // the driver; with no driver, any occupied seat counts.
            if (seat != null && seat.partUnit == unit && seat.passengerId != null
                    && (driver == null || seat.passengerId != driver.m_19879_())) {
                return true;
            }
        }
        return false;
    }

    public void tick() {
        Level level = this.gunner.m_9236_();
        if (level.m_5776_()) {
            return;
        }
        // A dead or destroyed vehicle counts as none, so the gunner lets go of it in the same
        // tick.
        AbstractVehicle current = this.gunner.m_20202_() instanceof AbstractVehicle ridden && ridden.m_6084_()
                && !ridden.isDestroyed() ? ridden : null;
        // Any change, whether boarding, switching vehicles or dismounting, runs leave first, which
        // clears the runtime and target, so no state carries over between vehicles.
        if (current != this.vehicle) {
            leave();
            this.vehicle = current;
            // The home is set once, on the first boarding; leave does not clear it, so later
            // boardings keep it.
            if (current != null && this.gunner.getHomePos() == null) {
                this.gunner.setHomePos(current.m_20182_());
            }
        }
        if (current == null) {
            return;
        }
        GunnerProfileManager manager = GunnerProfileManager.INSTANCE;
        GunnerProfile wanted = manager.getProfile(manager.normalizeProfileId(this.gunner.getProfileId()));
        // The profile is compared by identity. A reload that bumps the generation rebuilds even if
        // the same object comes back, and exitAll runs first so the old behaviours exit before the
        // new list takes over.
        if (wanted != this.profile || manager.getGeneration() != this.generation) {
            exitAll();
            this.profile = wanted;
            this.generation = manager.getGeneration();
            List<RVP_IGunnerBehavior> sorted = new ArrayList<>(wanted.getBehaviors());
            // The sort is stable, so behaviours of equal priority keep the profile's order.
            sorted.sort(Comparator.comparingInt(RVP_IGunnerBehavior::priority).reversed());
            this.behaviors = List.copyOf(sorted);
        }

        // Recomputed every tick, so a seat change within the same vehicle takes effect at once
        // without going through leave.
        this.driver = isDriverSeat(current, this.gunner);
        this.weaponUnit = resolveControlledWeaponUnit(current, current.getOwnOperatorUnit(this.gunner), this.driver);
        RVP_GunnerObservationService observations = new RVP_GunnerObservationService(this.gunner, current);
        // The context carries the vehicle's height over the ground under it and the level's game
        // time, both read once for this tick.
        RVP_GunnerBehaviorContext context = new RVP_GunnerBehaviorContext(this.gunner, current, this.weaponUnit,
                this.profile, observations, this.gunner.getTrackedTarget(),
                current.m_20186_() - EntityUtil.getGroundY(level, current.m_20182_()), level.m_46467_(),
                capabilities(current, this.weaponUnit, this.driver, this.profile));
        RVP_GunnerBehaviorRuntime runtime = this.gunner.getBehaviorRuntime();

        // A behaviour enters on the tick it becomes applicable, before any planning, and exits on
        // the tick it stops being applicable; one dropped by a rebuild was already exited by
        // exitAll.
        List<RVP_IGunnerBehavior> applicable = new ArrayList<>();
        for (RVP_IGunnerBehavior behavior : this.behaviors) {
            if (behavior.isApplicable(context)) {
                applicable.add(behavior);
                if (this.active.add(behavior)) {
                    behavior.onEnter(context, runtime);
                }
            } else if (this.active.remove(behavior)) {
                behavior.onExit(this.gunner, runtime);
            }
        }

        boolean moved = false;
        // Stages run in the enum's declaration order.
        for (RVP_IGunnerBehavior.Stage stage : RVP_IGunnerBehavior.Stage.values()) {
            List<RVP_GunnerBehaviorIntent> intents = new ArrayList<>();
            for (RVP_IGunnerBehavior behavior : applicable) {
                if (behavior.stages().contains(stage)) {
                    behavior.plan(stage, context, runtime, intents::add);
                }
            }
            // |= always calls run, so every stage executes even after one has moved the vehicle.
            moved |= run(intents, context);
            if (stage == RVP_IGunnerBehavior.Stage.TARGET) {
                // After TARGET the context is rebuilt with the target its actions assigned, so
                // SUPPORT and TACTICS plan against that target in the same tick.
                context = context.withTarget(this.gunner.getTrackedTarget());
            }
        }
        if (!moved && context.has(RVP_GunnerBehaviorContext.Capability.DRIVER_AI)) {
            ACTIONS.movement().idle(this.gunner, current);
        }
    }

    /** Settles and runs one stage's intents; true when a movement intent ran. */
    private boolean run(List<RVP_GunnerBehaviorIntent> intents, RVP_GunnerBehaviorContext context) {
        Map<String, RVP_GunnerBehaviorIntent> winners = new LinkedHashMap<>();
        List<RVP_GunnerBehaviorIntent> losers = new ArrayList<>();
        for (RVP_GunnerBehaviorIntent intent : intents) {
            // The key joins channel and resource key, so intents on one channel with different
            // resource keys can both win.
            String key = intent.channel() + "|" + intent.resourceKey();
            RVP_GunnerBehaviorIntent held = winners.get(key);
            if (held == null) {
                winners.put(key, intent);
            } else if (intent.priority() > held.priority()
                    || intent.priority() == held.priority() && intent.planOrder() < held.planOrder()) {
                winners.put(key, intent);
                losers.add(held);
            } else {
                losers.add(intent);
            }
        }
        List<RVP_GunnerBehaviorIntent> order = new ArrayList<>(winners.values());
        // Winners run in plan order, not in priority order; the sort, not the map's insertion
        // order, decides.
        order.sort(Comparator.comparingInt(RVP_GunnerBehaviorIntent::planOrder));
        boolean moved = false;
        for (RVP_GunnerBehaviorIntent intent : order) {
            // A winning movement intent counts as moving even if its action fails.
            moved |= intent.channel() == RVP_GunnerBehaviorIntent.Channel.MOVEMENT;
            intent.report(execute(intent, context));
        }
        // Losers are reported only after all winners have run.
        for (RVP_GunnerBehaviorIntent intent : losers) {
            intent.report(RVP_GunnerActionResult.GATED);
        }
        return moved;
    }

    private RVP_GunnerActionResult execute(RVP_GunnerBehaviorIntent intent, RVP_GunnerBehaviorContext context) {
        AbstractVehicle current = context.vehicle();
        WeaponUnit unit = context.weaponUnit();
        // An intent's own action profile overrides the gunner's profile.
        GunnerProfile profile = intent.actionProfile() != null ? intent.actionProfile() : context.profile();
        return switch (intent.kind()) {
            case TARGET -> ACTIONS.target().assign(this.gunner, intent.target());
            case SUPPLY_MAINTAIN -> ACTIONS.supply().maintain(this.gunner, current);
            case SUPPLY_CLEAR -> ACTIONS.supply().clear(this.gunner, current);
            case BASE_COUNTERMEASURE -> ACTIONS.defense().dispatchBase(this.gunner, current, intent.target());
            case RVP_COUNTERMEASURE -> ACTIONS.defense().dispatchRvp(this.gunner, current, intent.countermeasureType(), intent.target());
            case ACTIVE_ECM -> ACTIONS.defense().activateEcm(this.gunner, current);
            case LOCAL_RADAR -> ACTIONS.radar().local(this.gunner, current, unit, intent.target());
            case EXTERNAL_RADAR -> ACTIONS.radar().external(this.gunner, current, unit, intent.target());
            case GUIDANCE_MAINTAIN -> ACTIONS.guidance().maintain(this.gunner, current, unit, intent.target(), context.observations());
            // A movement intent with no movement is reported INVALID instead of being passed on.
            case MOVEMENT -> intent.movement() == null ? RVP_GunnerActionResult.INVALID
                    : ACTIONS.movement().apply(this.gunner, current, intent.movement(), intent.driverAi());
            // Holding fire needs no action and reports EXECUTED.
            case FIRE_HOLD -> RVP_GunnerActionResult.EXECUTED;
            case FIRE_ENGAGEMENT -> ACTIONS.weapons().engage(this.gunner, current, unit, intent.target(), profile);
            case FIRE_ANTI_RADIATION -> ACTIONS.weapons().fireAntiRadiation(this.gunner, current, unit, intent.target(), profile);
            case CLEAR_CONTROLLED_WEAPON -> ACTIONS.weapons().clearControlledWeapon(this.gunner, unit);
        };
    }

    private static Set<RVP_GunnerBehaviorContext.Capability> capabilities(AbstractVehicle vehicle, @Nullable WeaponUnit unit,
            boolean driver, GunnerProfile profile) {
        EnumSet<RVP_GunnerBehaviorContext.Capability> set = EnumSet.noneOf(RVP_GunnerBehaviorContext.Capability.class);
        if (unit != null) set.add(RVP_GunnerBehaviorContext.Capability.WEAPON_UNIT);
        if (driver) set.add(RVP_GunnerBehaviorContext.Capability.DRIVER);
        // DRIVER_AI is granted only to a driver whose profile enables it.
        if (driver && profile.isDriverAi()) set.add(RVP_GunnerBehaviorContext.Capability.DRIVER_AI);
        boolean ground = vehicle instanceof TrackedVehicle || vehicle instanceof WheeledVehicle;
        if (ground) set.add(RVP_GunnerBehaviorContext.Capability.GROUND_VEHICLE);
        if (vehicle instanceof FixedWingVehicle) set.add(RVP_GunnerBehaviorContext.Capability.FIXED_WING);
        if (vehicle instanceof RotaryWingVehicle) set.add(RVP_GunnerBehaviorContext.Capability.ROTARY_WING);
        // LAUNCHER is granted only to ground vehicles.
        if (ground && isLauncher(vehicle)) set.add(RVP_GunnerBehaviorContext.Capability.LAUNCHER);
        return set;
    }

    /** Armed with missiles or rockets only. */
    private static boolean isLauncher(AbstractVehicle vehicle) {
        boolean any = false;
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            if (!(part instanceof WeaponUnit unit)) {
                continue;
            }
            for (AbstractVehicleWeapon<?> weapon : unit.getIndexedWeapons()) {
                AbstractVehicleWeapon<?> leaf = RVP_WeaponResolveHelper.unwrap(weapon);
                // Weapons are unwrapped first; entries with no leaf or no data are skipped and
                // count neither way.
                if (leaf == null || leaf.getData() == null) {
                    continue;
                }
                // RVP weapons are judged by their weapon kind, the others by the class of their
                // data.
                boolean launcher = leaf instanceof RVP_WeaponBase rvp
                        ? rvp.getData().getWeaponKind() == RVP_EnumWeaponKind.MISSILE || rvp.getData().getWeaponKind() == RVP_EnumWeaponKind.ROCKET
                        : leaf.getData() instanceof VehicleMissileWeaponData || leaf.getData() instanceof VehicleRocketWeaponData;
                if (!launcher) {
                    // One weapon that is not a launcher rules the vehicle out; a vehicle with no
                    // countable weapon returns false through any. Example: missile and rocket give
                    // true, missile and cannon give false.
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    /**
     * The gunner is out of its vehicle (or the vehicle is gone): its behaviours exit, the autopilot
     * and its designations are given up, a vehicle it drove has its keys let go, and its state and
     * target are dropped.
     */
    public void leave() {
        exitAll();
        RVP_GunnerFlightAdapter.release(this.gunner);
        // Weapon clearing runs only on the server; the flight release runs on both sides.
        if (!this.gunner.m_9236_().m_5776_()) {
            ACTIONS.weapons().clearControlledWeapon(this.gunner, this.weaponUnit);
        }
        // The movement keys are released only if the gunner drove, going by the driver flag from
        // the last tick.
        if (this.vehicle != null && this.driver) {
            ACTIONS.movement().release(this.vehicle);
        }
        // The runtime and target are cleared after the releases; the home position is kept.
        this.gunner.getBehaviorRuntime().clear();
        this.gunner.setTrackedTarget(null);
        this.vehicle = null;
        this.driver = false;
        this.weaponUnit = null;
    }

    private void exitAll() {
        // Iterating over a copy and clearing afterwards makes each active behaviour exit exactly
        // once, even if onExit changes the set.
        for (RVP_IGunnerBehavior behavior : new ArrayList<>(this.active)) {
            behavior.onExit(this.gunner, this.gunner.getBehaviorRuntime());
        }
        this.active.clear();
    }
}
