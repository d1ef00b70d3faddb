/*
 * Builds RVP weapons and, for every kind other than lasers and targeting pods, turns an allowed
 * shot into a spawned projectile entity. shoot lets the base class check and spend ammo, heat and
 * charge first, then picks an aim context and hands it to spawnProjectile. spawnProjectile builds
 * the entity, sets its position, orientation and velocity, and adds it to the vehicle's level.
 */
package org.zenmerio.rvp.weapon.core;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.network.S2COpticalFeedback;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.AimContext;

/**
 * An RVP weapon that fires projectiles (every kind RVP_ProjectileEntityFactory supports: missiles,
 * rockets, machine guns, bombs, torpedoes, dispensers); lasers and targeting pods are plain
 * RVP_WeaponBase.
 */
public class RVP_ProjectileWeapon extends RVP_WeaponBase {
    public RVP_ProjectileWeapon(AbstractVehicle vehicle, WeaponUnit weaponUnit, int index, RVP_WeaponData data, String serializeId) {
        super(vehicle, weaponUnit, index, data, serializeId);
    }

    /** The weapon kind this data builds: a projectile weapon when the kind has a projectile. */
    public static RVP_WeaponBase create(AbstractVehicle vehicle, WeaponUnit weaponUnit, int index, RVP_WeaponData data, String serializeId) {
        RVP_EnumWeaponKind kind = data.getWeaponKind();
        // Every kind except LASER and TARGETING_POD gets this subclass; those two keep only the
        // base behaviour.
        return kind != RVP_EnumWeaponKind.LASER && kind != RVP_EnumWeaponKind.TARGETING_POD
                ? new RVP_ProjectileWeapon(vehicle, weaponUnit, index, data, serializeId)
                : new RVP_WeaponBase(vehicle, weaponUnit, index, data, serializeId);
    }

    /**
     * A shot the weapon allows launches one projectile of its kind from the first aim context (the
     * station's own when none is given).
     */
    @Override
    public boolean shoot(List<AimContext> aimContexts, LivingEntity shooter) {
        // A refused shot spawns nothing; the base call also spends the round, so it has to run
        // before the spawn.
        if (!super.shoot(aimContexts, shooter)) {
            return false;
        }
        // A null or empty list falls back to the weapon unit's own aim context; of several
        // contexts only the first is used.
        AimContext aim = aimContexts == null || aimContexts.isEmpty() ? weaponUnit.aimContext() : aimContexts.get(0);
        spawnProjectile(aim, shooter);
        return true;
    }

    /**
     * The projectile leaves the muzzle along the aim at the weapon's muzzle speed, plus the
     * vehicle's velocity when the weapon inherits it, and joins the vehicle's level.
     */
    @Nullable
    public RVP_BaseBullet spawnProjectile(AimContext aim, @Nullable LivingEntity shooter) {
        RVP_WeaponData data = getData();
        RVP_EnumWeaponKind kind = data.getWeaponKind();
        Level level = vehicle.m_9236_();
        RVP_BaseBullet projectile = RVP_ProjectileEntityFactory.create(kind, null, level, data);
        // When the factory has no entity for the kind, or there is no aim, nothing is added to the
        // level and null is returned.
        if (projectile == null || aim == null) {
            return null;
        }
        // Without an aim direction the weapon unit's world vector stands in for it.
        Vec3 direction = aim.direction == null ? weaponUnit.worldVec() : VectorUtil.rotToVec(aim.direction.f_82470_, aim.direction.f_82471_);
        Vec3 from = RVP_AimContexts.muzzle(aim);
        Vec3 carrier = data.isInheritVehicleVelocity() ? vehicle.m_20184_() : Vec3.f_82478_;
        RVP_BaseBullet.AimRot rot = RVP_BaseBullet.AimRot.of(direction);
        // The direction is normalised before scaling, so its length never changes the speed: unit
        // direction (0,0,1), muzzle speed 20 and carrier (1,0,0) give velocity (1,0,20).
        projectile.initFromWeapon(data, kind, shooter, weaponUnit, from, rot,
                direction.m_82541_().m_82490_(data.resolveMuzzleSpeed(kind)).m_82549_(carrier));
        projectile.captureLaunchVehicleVelocity(carrier);
        projectile.finalizeSpawnOrientation(rot);
        // The entity joins the level only after its launch state and orientation are set.
        level.m_7967_(projectile);
        // The operator of an optical missile is told of the launch (the missile view key opens it).
        if (shooter instanceof ServerPlayer player && projectile instanceof RVP_MissileEntity missile && missile.isOpticalMissile()) {
            S2COpticalFeedback.launched(player, vehicle.m_19879_(), data.getWeaponId(), missile.m_19879_());
        }
        return projectile;
    }
}
