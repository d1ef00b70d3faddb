/*
 * Turns a guidance direction into the projectile's actual velocity and attitude. resolveCommand
 * produces a pitch/yaw command: a missile in HITL mouse steering supplies its own stored angles,
 * and any other projectile uses the operator aim direction from the weapon units.
 * applyFromDirection normalizes the direction and picks a target speed. It then steers the current
 * velocity toward that direction by one of four paths: missile attack-angle steering, aero-limited
 * steering, max-G steering, or a plain linear blend. Each path that gets past the early returns
 * writes the velocity and marks the projectile as wire-directly applied.
 */
package org.zenmerio.rvp.guidance;

import java.util.Optional;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.entity.projectile.RVP_ProjectileMotion;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_AeroSteeringLimits;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_AeroSteeringSolution;
import org.zenmerio.rvp.guidance.trajectorymath.util.RVP_BallisticTrajectoryMath;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * 有线导引共用转向投影，只消费运行时 source 给出的方向。
 */
public final class RVP_WireGuidanceSteering {
    private RVP_WireGuidanceSteering() {
    }

    public static Optional<Vec2> resolveCommand(RVP_BaseBullet projectile) {
        if (projectile instanceof RVP_MissileEntity missile && missile.rvp$isHitlMouseSteering()) {
            // The Vec2 is ordered (pitch, yaw), the same order applyFromDirection reads back from
            // VectorUtil.vecToRot.
            return Optional.of(new Vec2(missile.rvp$getHitlSteeringPitch(), missile.rvp$getHitlSteeringYaw()));
        }
        return resolveCockpitCommand(projectile);
    }

    private static Optional<Vec2> resolveCockpitCommand(RVP_BaseBullet projectile) {
        // The shooter weapon unit's aim is tried first. Only when it yields nothing does the code
        // try the operator's own unit on the shooter vehicle, and the operator must be a
        // LivingEntity. If neither gives a direction, the result is empty.
        Vec3 dir = RVP_CommandGuidanceAim.operatorAimDirection(projectile.getShooterWeaponUnit());
        AbstractVehicle vehicle = projectile.getShooterVehicle();
        if (dir == null && vehicle != null && projectile.m_19749_() instanceof LivingEntity operator
                && vehicle.getOwnOperatorUnit(operator) instanceof WeaponUnit operatorUnit) {
            dir = RVP_CommandGuidanceAim.operatorAimDirection(operatorUnit);
        }
        if (dir == null) {
            return Optional.empty();
        }
        return Optional.of(VectorUtil.vecToRot(dir));
    }

    public static void applyFromDirection(RVP_BaseBullet projectile, Vec3 direction) {
        // A turning factor of 1.0 means the fallback blend jumps straight to the desired velocity.
        applyFromDirection(projectile, direction, 1.0D);
    }

    public static void applyFromDirection(RVP_BaseBullet projectile, Vec3 direction, double turningFactor) {
        // A squared length of at most 1e-6 (length 0.001 or less) cannot be normalized
        // meaningfully, so the call changes nothing.
        if (direction.m_82556_() <= 1.0E-6D) {
            return;
        }
        // While the pre-ignition attitude lock holds, the projectile keeps its velocity and
        // rotation untouched.
        if (RVP_ProjectileMotion.isPreIgnitionAttitudeLocked(projectile)) {
            return;
        }
        Vec3 dir = direction.m_82541_();
        // The current speed is raised to the motion speed reference. Constant-speed projectiles
        // ignore the current speed entirely. Example: current 0.5, reference 2, configured
        // velocity 3 gives 3 for constant speed and 2 otherwise. The 0.01 floor keeps the desired
        // vector from being zero.
        double speed = projectile.m_20184_().m_82553_();
        if (projectile.getRvpData() != null) {
            speed = Math.max(speed, projectile.getMotionSpeedReference());
            if (projectile.getRvpData().getProjectileData().isConstantSpeed()) {
                speed = Math.max(projectile.getMotionSpeedReference(), projectile.getRvpData().getProjectileVelocity());
            }
        }
        speed = Math.max(speed, 1.0E-2D);
        Vec3 desired = dir.m_82490_(speed);

        Vec3 velocity = desired;
        Vec3 current = projectile.m_20184_();
        // This stays null both when there is no RVP data and when the config has no max-G value,
        // and the null selects the plain blend branch.
        Double rvpMaxGs = projectile.getRvpData() == null ? null : projectile.getRvpData().getProjectileData().getRvpMaxG();
        RVP_AeroSteeringLimits aeroLimits = null;
        if (projectile.getRvpData() != null) {
            // The limits depend on the configured velocity, the projectile's Y position, the
            // turning factor and the flight tick count.
            aeroLimits = projectile.getRvpData().getProjectileData().resolveAeroSteeringLimits(
                projectile.getRvpData().getProjectileVelocity(),
                projectile.m_20186_(),
                (float) turningFactor,
                projectile.getFlightTickCount()
            );
        }
        // Missile attack-angle steering takes precedence over the other paths. It returns after
        // setting the velocity, without the yaw/pitch update done at the end of this method.
        if (projectile.isMissile() && aeroLimits != null && aeroLimits.attackAngleEnabled()) {
            velocity = RVP_ProjectileMotion.applyAttackAngleSteering(projectile, current, desired, aeroLimits);
            projectile.m_20256_(velocity);
            projectile.rvp$markGuidanceWireDirectApplied();
            return;
        }
        if (aeroLimits != null && aeroLimits.enabled()) {
            RVP_AeroSteeringSolution solution = RVP_BallisticTrajectoryMath.applyAeroSteering(current, desired, aeroLimits);
            velocity = solution.velocity();
            // Only this path records an aero load factor on the projectile.
            projectile.recordAeroLoadFactor(solution.loadFactor());
        } else if (rvpMaxGs != null) {
            velocity = RVP_BallisticTrajectoryMath.applySteering(current, desired, rvpMaxGs);
        } else {
            // The turning factor is clamped to [0,1], the velocity is lerped, and the result is
            // rescaled to the chosen speed. Example: current (1,0,0), desired (0,0,1), blend 0.5
            // gives (0.5,0,0.5), which is rescaled to about (0.707,0,0.707). With blend 1 or a
            // near-zero current velocity, the desired vector is used as-is.
            double blend = Mth.m_14008_(turningFactor, 0.0D, 1.0D);
            if (blend < 1.0D && current.m_82556_() > 1.0E-6D) {
                velocity = new Vec3(
                    current.f_82479_ + (desired.f_82479_ - current.f_82479_) * blend,
                    current.f_82480_ + (desired.f_82480_ - current.f_82480_) * blend,
                    current.f_82481_ + (desired.f_82481_ - current.f_82481_) * blend
                );
                double blendedSpeed = velocity.m_82553_();
                if (blendedSpeed > 1.0E-6D) {
                    velocity = velocity.m_82490_(speed / blendedSpeed);
                }
            }
        }

        Vec2 rot = VectorUtil.vecToRot(velocity.m_82541_());
        // Pitch is kept just inside ±90 degrees and yaw is wrapped to the -180..180 range before
        // both are applied.
        float pitch = Mth.m_14036_(rot.f_82470_, -89.9F, 89.9F);
        float yaw = Mth.m_14177_(rot.f_82471_);
        projectile.m_146922_(yaw);
        projectile.m_146926_(pitch);
        projectile.m_20256_(velocity);
        projectile.rvp$markGuidanceWireDirectApplied();
    }
}
