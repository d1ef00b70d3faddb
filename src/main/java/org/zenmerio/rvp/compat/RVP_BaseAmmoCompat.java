/*
 * Classifies projectile entities as ordnance, looks up a missile's weapon data by its weapon id to
 * tell infrared from active-radar homing, decides whether a piece of ammo belongs to the same side
 * as a vehicle, and clears missile targeting state. Both homing checks go through missileData, so
 * a missing weapon id or non-missile data makes them return false. The blinding and disabling
 * methods write the missile's public fields directly.
 */
package org.zenmerio.rvp.compat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.Team;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.ecm.RVP_EcmIff;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.weapon.data.VehicleMissileWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.weapon.AerialBombEntity;
import org.zenmerio.vehicle.entity.weapon.AmmoEntity;
import org.zenmerio.vehicle.entity.weapon.MissileEntity;
import org.zenmerio.vehicle.entity.weapon.RocketEntity;

/**
 * RVP 关于 {@link AmmoEntity}/{@link MissileEntity} 的工具入口。
 */
public final class RVP_BaseAmmoCompat
{
	private RVP_BaseAmmoCompat() { }

	/**
	 * 判定为 RVP 关心的"弹药投放物"（导弹、火箭弹、炸弹）。
	 */
	public static boolean isOrdnance(Entity e)
	{
		return e instanceof MissileEntity
				|| e instanceof RocketEntity
				|| e instanceof AerialBombEntity;
	}

	/**
	 * 拿到导弹的 weaponId 后查询其数据；找不到返回 null。
	 */
	@Nullable
	public static VehicleMissileWeaponData missileData(MissileEntity m)
	{
		if (m == null) return null;
		ResourceLocation id = m.getWeaponId();
		if (id == null) return null;
		// The result is null when the id has no index entry or when its data is not
		// VehicleMissileWeaponData, for example a weapon id registered for rocket data.
		return CommonAssetsManager.vehicleWeaponManager()
				.getIndex(id)
				.map(idx -> idx.data())
				.filter(d -> d instanceof VehicleMissileWeaponData)
				.map(d -> (VehicleMissileWeaponData) d)
				.orElse(null);
	}

	/**
	 * 是否"红外寻的"导弹：guidance=HOMING 且 homingMode=INFRARED。
	 */
	public static boolean isInfraredHoming(MissileEntity m)
	{
		VehicleMissileWeaponData d = missileData(m);
		if (d == null) return false;
		return d.getGuidance() == VehicleMissileWeaponData.Guidance.HOMING
				&& d.getHomingMode() == VehicleMissileWeaponData.HomingMode.INFRARED;
	}

	/**
	 * 是否"主动雷达寻的"导弹：guidance=HOMING 且 homingMode=ACTIVE_RADAR。
	 */
	public static boolean isActiveRadarHoming(MissileEntity m)
	{
		VehicleMissileWeaponData d = missileData(m);
		if (d == null) return false;
		return d.getGuidance() == VehicleMissileWeaponData.Guidance.HOMING
				&& d.getHomingMode() == VehicleMissileWeaponData.HomingMode.ACTIVE_RADAR;
	}

	/**
	 * 判断导弹实体 ammo 是否属于 friendly self vehicle / 同阵营。
	 */
	public static boolean isFriendly(AbstractVehicle self, AmmoEntity ammo)
	{
		// A missing vehicle or ammo is reported as not friendly.
		if (self == null || ammo == null) return false;

		// The checks run from direct identity to team relations, and the first match returns true.
		if (ammo.vehicle == self) return true;
		// A different vehicle object still counts as self when its m_20148_ value equals self's.
		if (ammo.vehicle != null && ammo.vehicle.m_20148_().equals(self.m_20148_())) return true;

		Entity owner = ammo.m_19749_();
		if (owner == self) return true;
		// The ammo owner found in self's m_20197_ collection also makes the ammo friendly.
		if (self.m_20197_().contains(owner)) return true;

		if (ammo.vehicle != null && RVP_EcmIff.areVehiclesFriendly(self, ammo.vehicle)) return true;

		Team mineTeam = self.m_5647_();
		// An ammo without an owner has no team, so the team test below fails.
		Team ownerTeam = owner != null ? owner.m_5647_() : null;
		// Either side's m_83536_ returning true is enough, because the relation is tested in both
		// directions.
		return mineTeam != null && ownerTeam != null
				&& (ownerTeam.m_83536_(mineTeam) || mineTeam.m_83536_(ownerTeam));
	}

	/**
	 * 清除 IR 导弹的目标实体与目标位置。
	 */
	public static void blindInfrared(MissileEntity m)
	{
		if (m == null) return;
		// The entity target and the position target are both cleared.
		m.targetEntity = null;
		m.targetPos = null;
	}

	/**
	 * 关闭主动雷达导弹的雷达与锁定状态，并清除其目标。
	 */
	public static void disableActiveRadar(MissileEntity m)
	{
		if (m == null) return;
		m.activeRadarOn = false;
		m.activeRadarCatch = false;
		// The lost-target tick counter restarts at zero along with the two radar flags.
		m.activeRadarLostTargetTick = 0;
		m.targetEntity = null;
		m.targetPos = null;
	}
}
