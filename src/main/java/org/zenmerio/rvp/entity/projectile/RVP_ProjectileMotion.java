/*
 * Works out a projectile's flight each tick from its resolved weapon data. ignitionTick fixes when
 * the motor lights, and the motor-state, pulse and stop-time methods all count flight ticks from
 * that point. integrate turns the motor state into a velocity change from thrust, drag and
 * gravity. applyAttackAngleSteering and finishAttackAngleGuidance move the body attitude and
 * velocity through the attack-angle solvers, and orient writes the resulting body direction back
 * as the bullet's rotation. When the bullet has no resolved weapon config, every method returns a
 * neutral value (zero, -1, false, null or the unchanged velocity).
 */
package org.zenmerio.rvp.entity.projectile;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_AeroSteeringLimits;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_AttackAngleModel;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_AttackAngleSolution;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_AttackAngleState;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_PIPAttackAngleController;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_PropulsionMath;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_QuadraticAirDrag;
import org.zenmerio.rvp.weapon.data.RVP_ProjectileData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.util.VectorUtil;

/**
 * The flight model of a round: the motor's timeline (cold launch, ignition, burn, second pulse),
 * one tick of thrust, drag and gravity, and the attack-angle body that guidance steers.
 */
public final class RVP_ProjectileMotion {
    private RVP_ProjectileMotion() {
    }

    /**
     * The tick the motor lights: after the cold-launch coast and the configured ignition delay,
     * whichever ends later.
     */
    public static int ignitionTick(RVP_BaseBullet bullet) {
        RVP_WeaponData data = bullet.getResolvedWeaponConfig();
        // A negative cold-launch time counts as 0, and the later of the two ticks wins: a 10-tick
        // cold launch with a 4-tick ignition delay lights at tick 10, while no cold launch with
        // the same delay lights at tick 4.
        return Math.max(Math.max(bullet.getColdLaunchTimeTick(), 0),
                data == null ? 0 : data.getResolvedIgnitionDelayTick());
    }

    /**
     * Thrust, mass and burning for this flight tick, counted from ignition: before it the motor is
     * idle at full mass; after it, RVP_PropulsionMath.resolveMotorState (first pulse, then the
     * second pulse when the weapon has one, mass falling to the dry mass over the first burn).
     */
    public static RVP_PropulsionMath.MotorState resolvePIPMotorState(RVP_BaseBullet bullet) {
        RVP_WeaponData data = bullet.getResolvedWeaponConfig();
        if (data == null) {
            return new RVP_PropulsionMath.MotorState(0.0D, 0.0D, false);
        }
        // This is negative while the round coasts before ignition; that branch reports full mass
        // and no thrust, so drag in integrate still uses the loaded mass.
        int sinceIgnition = bullet.getFlightTickCount() - ignitionTick(bullet);
        if (sinceIgnition < 0) {
            return new RVP_PropulsionMath.MotorState(0.0D, data.getProjectileData().getMass(), false);
        }
        return RVP_PropulsionMath.resolveMotorState(data.getProjectileData(), sinceIgnition, true);
    }

    /**
     * Gives the same count as resolvePIPMotorState but as a double, so it compares directly with
     * the fractional burn times below.
     */
    private static double sinceIgnition(RVP_BaseBullet bullet) {
        return bullet.getFlightTickCount() - ignitionTick(bullet);
    }

    /**
     * Second-pulse start tick, or -1 without a second pulse.
     */
    public static int secondPulseStartTick(RVP_BaseBullet bullet) {
        RVP_WeaponData data = bullet.getResolvedWeaponConfig();
        if (data == null || !data.getProjectileData().usesSecondPulse()) {
            return -1;
        }
        // The burn time is rounded up because ticks are whole: ignition at tick 10 with a
        // 30.5-tick first burn gives 10 + 31 = 41, the first tick at which isSecondPulseBurning
        // sees t >= 30.5.
        return ignitionTick(bullet) + (int) Math.ceil(data.getProjectileData().getResolvedMotorBurnTime());
    }

    public static boolean isSecondPulseBurning(RVP_BaseBullet bullet) {
        RVP_WeaponData data = bullet.getResolvedWeaponConfig();
        if (data == null || !data.getProjectileData().usesSecondPulse()) {
            return false;
        }
        double t = sinceIgnition(bullet);
        double burn = data.getProjectileData().getResolvedMotorBurnTime();
        // The second pulse runs in the half-open window from burn to burn plus the second burn,
        // counted in ticks since ignition; with burns of 30 and 20 it covers t = 30 to 49.
        return t >= burn && t < burn + data.getProjectileData().getResolvedSecondPulseBurnTime();
    }

    /**
     * Ticks until the burning pulse ends (currentOnly) or until the last pulse ends; 0 when the
     * motor is not burning now.
     */
    public static int ticksUntilMotorStops(RVP_BaseBullet bullet, boolean currentOnly) {
        RVP_WeaponData data = bullet.getResolvedWeaponConfig();
        // Relies on the burning flag of resolvePIPMotorState, so a round coasting before ignition
        // or after its last pulse gets 0.
        if (data == null || !resolvePIPMotorState(bullet).burning()) {
            return 0;
        }
        double t = sinceIgnition(bullet);
        double burn = data.getProjectileData().getResolvedMotorBurnTime();
        double end = data.getProjectileData().usesSecondPulse()
                ? burn + data.getProjectileData().getResolvedSecondPulseBurnTime() : burn;
        // currentOnly stops at the end of the first burn only while that burn is running. With
        // burns of 30 and 20 at t = 12 this gives 18 ticks, or 38 without currentOnly; during the
        // second pulse both give the time left in it.
        double stop = t < burn && currentOnly ? burn : end;
        return (int) Math.ceil(stop - t);
    }

    /**
     * During the cold-launch coast the round keeps its launch attitude and takes no steering.
     */
    public static boolean isPreIgnitionAttitudeLocked(RVP_BaseBullet bullet) {
        // A zero or negative cold-launch time never locks; with a 10-tick cold launch the attitude
        // stays locked while the flight tick count is below 10.
        return bullet.getColdLaunchTimeTick() > 0 && bullet.getFlightTickCount() < bullet.getColdLaunchTimeTick();
    }

    /**
     * One tick of velocity change. Constant-speed rounds hold their speed along their heading
     * (no drag or gravity); others take thrust along the body, quadratic drag by air density, and
     * the weapon's gravity.
     */
    public static Vec3 integrate(RVP_BaseBullet bullet, Vec3 velocity) {
        RVP_WeaponData data = bullet.getResolvedWeaponConfig();
        if (data == null) {
            return velocity;
        }
        RVP_ProjectileData projectile = data.getProjectileData();
        // The 1.0E-12 bound on velocity.m_82556_() keeps a nearly still constant-speed round out
        // of this branch; such a round falls through to the thrust, drag and gravity path.
        if (projectile.isConstantSpeed() && velocity.m_82556_() > 1.0E-12D) {
            // The speed never drops below the weapon's projectile velocity, even when the bullet's
            // own reference speed is lower.
            double speed = Math.max(bullet.getMotionSpeedReference(), data.getProjectileVelocity());
            return velocity.m_82541_().m_82490_(speed);
        }
        // Thrust is applied along the body's rotation read from the bullet, not along the
        // velocity.
        Vec3 body = VectorUtil.rotToVec(bullet.m_146909_(), bullet.m_146908_());
        RVP_PropulsionMath.MotorState motor = resolvePIPMotorState(bullet);
        Vec3 next = RVP_PropulsionMath.applyThrust(velocity, body, motor, 1.0D);
        // Drag uses this tick's motor mass and an altitude factor taken from the bullet's block
        // height. It runs after thrust, so it acts on the velocity that thrust has already
        // changed.
        next = RVP_QuadraticAirDrag.apply(next, projectile.getResolvedDragCoefficient(), motor.mass(),
                projectile.resolveAltitudeDragFactor(Mth.m_14107_(bullet.m_20186_())));
        // Gravity is applied last, as a subtraction of the weapon's gravity from the vertical
        // component, unless the bullet's m_20068_ flag is set.
        if (!bullet.m_20068_()) {
            next = next.m_82520_(0.0D, -data.getGravity(), 0.0D);
        }
        return next;
    }

    /**
     * The steering limits of this tick, or null without weapon data.
     */
    public static RVP_AeroSteeringLimits resolveLimits(RVP_BaseBullet bullet, float turningFactor) {
        RVP_WeaponData data = bullet.getResolvedWeaponConfig();
        return data == null ? null : data.getProjectileData().resolveAeroSteeringLimits(
                data.getProjectileVelocity(), bullet.m_20186_(), turningFactor, bullet.getFlightTickCount());
    }

    /**
     * Steers through the attack-angle body: the body turns toward the request within its rate
     * limits and the velocity follows the body's lift. Sets the body attitude and returns the new
     * velocity.
     */
    public static Vec3 applyAttackAngleSteering(RVP_BaseBullet bullet, Vec3 current, Vec3 desired, RVP_AeroSteeringLimits limits) {
        RVP_PropulsionMath.MotorState motor = resolvePIPMotorState(bullet);
        // A bullet with no stored attack-angle state starts from one built from its current
        // velocity and its m_146908_ angle, so the first steered tick has a body to turn.
        RVP_AttackAngleState state = bullet.getAttackAngleState() != null ? bullet.getAttackAngleState()
                : RVP_AttackAngleState.fromDirection(current, bullet.m_146908_());
        RVP_PIPAttackAngleController.Result result = RVP_PIPAttackAngleController.solve(
                current, state, desired, limits, motor, motor.mass());
        RVP_AttackAngleSolution steering = result.steering();
        // The new state, the load factor and the body rotation are stored on the bullet, but the
        // velocity is only returned; the caller must apply it.
        bullet.setAttackAngleState(steering.state(), true);
        bullet.recordAeroLoadFactor(steering.loadFactor());
        orient(bullet, steering.bodyDirection());
        return steering.velocity();
    }

    /**
     * When guidance did not steer the body this tick, the body settles back onto the velocity so
     * an unguided attack-angle airframe weathervanes.
     */
    public static void finishAttackAngleGuidance(RVP_BaseBullet bullet) {
        // Returns at once when the bullet already reports attack-angle steering this tick or while
        // the cold-launch attitude lock holds, so settling never overrides either.
        if (bullet.isAttackAngleSteered() || isPreIgnitionAttitudeLocked(bullet)) {
            return;
        }
        RVP_WeaponData data = bullet.getResolvedWeaponConfig();
        RVP_AeroSteeringLimits limits = data == null ? null
                : resolveLimits(bullet, data.getProjectileData().resolveTurningFactor(bullet.getFlightTickCount()));
        RVP_AttackAngleState state = bullet.getAttackAngleState();
        Vec3 velocity = bullet.m_20184_();
        // Nothing settles without limits, with the attack angle disabled, without a stored state,
        // or for a nearly still round that has no direction to settle onto.
        if (limits == null || !limits.attackAngleEnabled() || state == null || velocity.m_82556_() <= 1.0E-12D) {
            return;
        }
        // Passing the velocity as the desired direction asks the model to bring the body back onto
        // the flight path, within the same limits that guidance uses.
        RVP_AttackAngleSolution settled = RVP_AttackAngleModel.solve(
                velocity, state, velocity, limits, resolvePIPMotorState(bullet).mass());
        bullet.setAttackAngleState(settled.state(), true);
        // Unlike the steered path, this settled velocity is written onto the bullet here.
        bullet.m_20256_(settled.velocity());
        orient(bullet, settled.bodyDirection());
    }

    private static void orient(RVP_BaseBullet bullet, Vec3 body) {
        // A missing or nearly zero body vector leaves the previous rotation in place.
        if (body == null || body.m_82556_() <= 1.0E-12D) {
            return;
        }
        Vec2 rot = VectorUtil.vecToRot(body);
        bullet.m_146922_(Mth.m_14177_(rot.f_82471_));
        // The f_82470_ angle is clamped to ±89.9 degrees, so the body never points exactly
        // straight up or down.
        bullet.m_146926_(Mth.m_14036_(rot.f_82470_, -89.9F, 89.9F));
    }
}
