/*
 * Computes where a machine-gun station should aim to hit a tracked target. resolveTrackedTarget
 * picks the target from the root station's locks. resolveCurrentWeaponData and
 * resolveCurrentLaunchWeaponUnit read the selected leaf weapon. solveForTargetMotion iterates the
 * flight time: it aims where the target will be, recomputes how long the round needs to get there,
 * and repeats. travel, flightTicks and drop are closed forms of the round's per-tick motion, and
 * the final aim is raised by the drop so that gravity brings the round onto the point.
 */
package org.zenmerio.rvp.client.lead;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.radar.RVP_RadarRoleHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.rvp.weapon.util.RVP_WeaponLeafResolver;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * Lead for RVP machine guns: where to aim so a round fired now meets the tracked target. Rounds fly
 * as the projectile does each tick: position += velocity, velocity *= friction, then gravity pulls.
 */
public final class RVP_MachinegunLeadSolver {
    /** Intercept iterations; the flight time settles well within these. */
    private static final int ITERATIONS = 8;
    /** Velocity components smaller than this (blocks per tick) are treated as still. */
    private static final double VELOCITY_DEADBAND = 1.0E-3D;

    private RVP_MachinegunLeadSolver() {
    }

    /** The unit's current leaf weapon is an RVP machine gun. */
    public static boolean isCurrentRvpMachinegun(@Nullable WeaponUnit unit) {
        return resolveCurrentWeaponData(unit) != null;
    }

    /** The current leaf weapon's data when it is an RVP machine gun, else null. */
    @Nullable
    public static RVP_WeaponData resolveCurrentWeaponData(@Nullable WeaponUnit unit) {
        AbstractVehicleWeapon<?> leaf = RVP_WeaponLeafResolver.resolveLeaf(unit).orElse(null);
        if (leaf instanceof RVP_WeaponBase rvp && rvp.getData() != null
                && rvp.getData().getWeaponKind() == RVP_EnumWeaponKind.MACHINEGUN) {
            return rvp.getData();
        }
        return null;
    }

    /** The station that owns the current leaf weapon (it fires the round); the unit itself without one. */
    @Nullable
    public static WeaponUnit resolveCurrentLaunchWeaponUnit(@Nullable WeaponUnit unit) {
        AbstractVehicleWeapon<?> leaf = RVP_WeaponLeafResolver.resolveLeaf(unit).orElse(null);
        WeaponUnit owner = leaf == null ? null : leaf.getWeaponUnit();
        // With no leaf, or a leaf without a unit, the given unit is returned, so the result is
        // null only for a null unit.
        return owner != null ? owner : unit;
    }

    /**
     * The target the lead is solved for: the root station's fire-control lock, else its main
     * radar's lock; only a living target other than the own vehicle counts.
     */
    @Nullable
    public static Entity resolveTrackedTarget(@Nullable WeaponUnit unit) {
        if (unit == null) {
            return null;
        }
        WeaponUnit root = unit.getRootParentWeaponUnit();
        // The fire-control lock is tried first; a missing, dead or own-vehicle target falls back
        // to the radar lock, which must pass the same test.
        Entity target = root.getLockedEntity();
        if (!isTrackable(target, root)) {
            target = RVP_RadarRoleHelper.getLockedRadarEntity(root);
        }
        return isTrackable(target, root) ? target : null;
    }

    private static boolean isTrackable(@Nullable Entity target, WeaponUnit root) {
        return target != null && target.m_6084_() && target != root.getVehicle();
    }

    /**
     * Averages the measured and reported velocities, zeroes components inside the deadband and,
     * for a target on the ground, the vertical one.
     */
    public static Vec3 combineAndFilterTargetVelocity(Vec3 measured, Vec3 reported, boolean onGround) {
        // A missing measurement counts as still, and a missing report copies the measurement, so
        // with only one source the mean is that source.
        Vec3 a = measured != null ? measured : Vec3.f_82478_;
        Vec3 b = reported != null ? reported : a;
        Vec3 mean = a.m_82549_(b).m_82490_(0.5D);
        // For example, a mean of (0.0005, 0.3, -0.2) becomes (0, 0.3, -0.2), or (0, 0, -0.2) for a
        // target on the ground.
        double x = Math.abs(mean.f_82479_) < VELOCITY_DEADBAND ? 0.0D : mean.f_82479_;
        double y = onGround || Math.abs(mean.f_82480_) < VELOCITY_DEADBAND ? 0.0D : mean.f_82480_;
        double z = Math.abs(mean.f_82481_) < VELOCITY_DEADBAND ? 0.0D : mean.f_82481_;
        return new Vec3(x, y, z);
    }

    /** Solves from the target's own state: its box centre at partialTick and its motion. */
    @Nullable
    public static RVP_LeadSolution solveForTarget(WeaponUnit launchUnit, RVP_WeaponData data, Vec3 shooterPos,
            Entity target, float partialTick) {
        Vec3 center = target.m_20318_(partialTick).m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        Vec3 moved = target.m_20182_().m_82546_(new Vec3(target.f_19854_, target.f_19855_, target.f_19856_));
        Vec3 velocity = combineAndFilterTargetVelocity(moved, target.m_20184_(), target.m_20096_());
        // The sample is read this frame, so no buffer delay is added.
        return solveForTargetMotion(launchUnit, data, shooterPos, target, center, velocity, 0);
    }

    /**
     * Solves the intercept for a target at center moving with velocity (blocks per tick); the
     * target's sample is bufferDelayTicks old, so that much more motion is added. Null when the
     * round cannot reach it within its life.
     */
    @Nullable
    public static RVP_LeadSolution solveForTargetMotion(WeaponUnit launchUnit, RVP_WeaponData data, Vec3 shooterPos,
            Entity target, Vec3 center, Vec3 velocity, int bufferDelayTicks) {
        if (data == null || shooterPos == null || center == null) {
            return null;
        }
        double speed = data.resolveMuzzleSpeed(RVP_EnumWeaponKind.MACHINEGUN);
        double friction = data.getCannonFriction();
        double gravity = data.getCannonGravity();
        Vec3 targetVelocity = velocity != null ? velocity : Vec3.f_82478_;
        // Inherited carrier motion moves the round with the shooter, so the target is led relative to it.
        if (data.isInheritVehicleVelocity() && launchUnit != null && launchUnit.getVehicle() != null) {
            // For example, a target moving 0.5 east with a shooter moving 0.3 east is led as if it
            // moved 0.2 east.
            targetVelocity = targetVelocity.m_82546_(launchUnit.getVehicle().m_20184_());
        }
        int delay = Math.max(0, bufferDelayTicks);
        // The first guess of flight time ignores drag: straight-line distance divided by muzzle
        // speed.
        double time = center.m_82554_(shooterPos) / speed;
        Vec3 aim = center;
        double distance = 0.0D;
        double miss = Double.MAX_VALUE;
        // Each pass moves the aim by the target's motion over flight time plus delay, then takes
        // the drag-aware flight time to that point; miss ends as the change in distance covered
        // between the last two guesses.
        for (int i = 0; i < ITERATIONS; i++) {
            aim = center.m_82549_(targetVelocity.m_82490_(time + delay));
            distance = aim.m_82554_(shooterPos);
            double next = flightTicks(distance, speed, friction);
            // An infinite flight time means drag stops the round short of this aim point, so no
            // solution exists.
            if (!Double.isFinite(next)) {
                return null;
            }
            miss = Math.abs(travel(next, speed, friction) - travel(time, speed, friction));
            time = next;
        }
        if (time > data.getLife()) {
            return null;
        }
        Vec3 lead = aim.m_82520_(0.0D, drop(time, gravity, friction), 0.0D);
        return new RVP_LeadSolution(target, center, lead, time, miss, distance);
    }

    /** Distance a round covers in t ticks. */
    static double travel(double t, double speed, double friction) {
        // For example, speed 4, friction 0.99 and t = 10 give 4 x (1 - 0.99^10) / 0.01 ≈ 38.2
        // blocks; with friction 1 or more the result is 40.
        return friction >= 1.0D ? speed * t : speed * (1.0D - Math.pow(friction, t)) / (1.0D - friction);
    }

    /** Ticks a round needs to cover distance; infinite when drag stops it short. */
    static double flightTicks(double distance, double speed, double friction) {
        if (friction >= 1.0D) {
            return distance / speed;
        }
        // Inverts travel: setting speed(1 - f^t)/(1 - f) equal to distance gives f^t = rest. rest
        // reaches 0 once distance reaches speed/(1 - f), for example 400 blocks at speed 4 and
        // friction 0.99.
        double rest = 1.0D - distance * (1.0D - friction) / speed;
        return rest <= 0.0D ? Double.POSITIVE_INFINITY : Math.log(rest) / Math.log(friction);
    }

    /** How far gravity pulls a round down in t ticks, with the same drag on its fall. */
    static double drop(double t, double gravity, double friction) {
        if (friction >= 1.0D) {
            return 0.5D * gravity * t * t;
        }
        // A fall speed that gains gravity each tick and is scaled by friction sums to this form.
        // For example, gravity 0.05, friction 0.99 and t = 10 give 0.05 x (10 - 9.56) / 0.01 ≈
        // 2.19 blocks.
        return gravity * (t - travel(t, 1.0D, friction)) / (1.0D - friction);
    }
}
