/*
 * Server-side guidance actions for a gunner. Each one checks its inputs and reports INVALID on
 * null arguments or a client-side level. Otherwise it hands the work to the guided-weapon
 * controller or the target stores and reports EXECUTED. No result reflects whether the delegated
 * work did anything.
 */
package org.zenmerio.rvp.entity.gunner.behavior.action;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.entity.gunner.ai.GunnerGuidedWeaponController;
import org.zenmerio.rvp.entity.gunner.behavior.runtime.RVP_GunnerObservationService;
import org.zenmerio.rvp.guidance.saclos.RVP_SaclosOperatorSession;
import org.zenmerio.rvp.weapon.gps.GPSTargetManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

public final class RVP_GunnerGuidanceActions {
	RVP_GunnerGuidanceActions() {
	}

	public RVP_GunnerActionResult maintain(GunnerEntity gunner, AbstractVehicle vehicle, @Nullable WeaponUnit weaponUnit, @Nullable Entity target, RVP_GunnerObservationService observations) {
		if (gunner == null || vehicle == null || vehicle.m_9236_().m_5776_()) {
			return RVP_GunnerActionResult.INVALID;
		}
		// Runs one controller tick even when the weapon unit or target is null, leaving those
		// cases to the controller.
		GunnerGuidedWeaponController.tick(gunner, vehicle, weaponUnit, target, observations);
		return RVP_GunnerActionResult.EXECUTED;
	}

	public RVP_GunnerActionResult prepareLaunch(GunnerEntity gunner, AbstractVehicle vehicle, WeaponUnit weaponUnit, AbstractVehicleWeapon<?> weapon, @Nullable Entity target) {
		// A launch is prepared only for a live target with the vehicle, unit and weapon all
		// present.
		if (gunner == null || vehicle == null || weaponUnit == null || weapon == null || target == null || !target.m_6084_() || vehicle.m_9236_().m_5776_()) {
			return RVP_GunnerActionResult.INVALID;
		}
		GunnerGuidedWeaponController.prepareForLaunch(gunner, vehicle, weaponUnit, weapon, target);
		return RVP_GunnerActionResult.EXECUTED;
	}

	public RVP_GunnerActionResult clear(GunnerEntity gunner) {
		if (gunner == null || gunner.m_9236_().m_5776_()) {
			return RVP_GunnerActionResult.INVALID;
		}
		// Drops the gunner's GPS target and turns off its SACLOS designation, keyed by the
		// gunner's UUID, so neither guidance mode keeps steering.
		GPSTargetManager.clear(gunner);
		RVP_SaclosOperatorSession.setDesignation(gunner.m_20148_(), false, null);
		return RVP_GunnerActionResult.EXECUTED;
	}
}
