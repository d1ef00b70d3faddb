/*
 * Counts, per weapon unit and weapon id, how many consecutive calls an IR seeker has kept one
 * target inside its acquire limits. Once that count reaches the weapon's configured dwell, it arms
 * the seeker table. Each tickIrDwell call adds or resets one step of dwell. The clear methods drop
 * one weapon's state or all of it.
 */
package org.zenmerio.rvp.entity.gunner.ai;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.zenmerio.rvp.guidance.RVP_IrLockHelper;
import org.zenmerio.rvp.weapon.core.RVP_ServerIrSeekerArmedTable;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_GuidanceDataIR;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/** Server-side IR dwell + arming. */
public final class RVP_ServerIrSeekerTracker {
	private RVP_ServerIrSeekerTracker() {
	}

	/**
	 * Dwell progress for one weapon; targetId -1 means no target has been seen yet.
	 */
	private static final class DwellState {
		int targetId = -1;
		int dwellTicks;
	}

	/**
	 * Weak keys let a unit's entry go once the unit is no longer referenced elsewhere; the inner
	 * map is keyed by weapon id.
	 */
	private static final Map<WeaponUnit, Map<ResourceLocation, DwellState>> DWELL = Collections
			.synchronizedMap(new WeakHashMap<>());

	/** Returns true when IR has been locked long enough for this weapon (arm seeker table). */
	public static boolean tickIrDwell(WeaponUnit root, RVP_WeaponBase rvpWeapon, Entity target) {
		RVP_WeaponData data = (RVP_WeaponData) rvpWeapon.getData();
		ResourceLocation weaponId = data.getWeaponId();
		int dwellMax = RVP_GuidanceDataIR.resolveLockDwellTick(data.getGuidanceData());
		// A missing unit, vehicle or target, or a dead target, wipes this weapon's progress. With
		// a null root, clear finds nothing and returns.
		if (root == null || root.getVehicle() == null || target == null || !target.m_6084_()) {
			clear(root, weaponId);
			return false;
		}

		DwellState st = DWELL.computeIfAbsent(root, u -> new HashMap<>())
				.computeIfAbsent(weaponId, k -> new DwellState());
		// A new target restarts the count, e.g. moving from entity 12 to 15 drops to 0 and then
		// goes to 1 if the new target is in limits.
		if (st.targetId != target.m_19879_()) {
			st.targetId = target.m_19879_();
			st.dwellTicks = 0;
		}

		// Acquire limits are checked against the weapon's own unit, falling back to the root.
		WeaponUnit geo = rvpWeapon.getWeaponUnit() != null ? rvpWeapon.getWeaponUnit() : root;
		if (RVP_IrLockHelper.isTargetWithinAcquireLimits(geo, target, data)) {
			st.dwellTicks++;
		} else {
			st.dwellTicks = 0;
		}

		// With a dwell of 20, the 20th consecutive in-limit call arms. Later in-limit calls keep
		// returning true and re-arm with the current game time.
		if (st.dwellTicks >= dwellMax) {
			RVP_ServerIrSeekerArmedTable.arm(root, weaponId, target.m_19879_(),
					root.getVehicle().m_9236_().m_46467_());
			return true;
		}
		return false;
	}

	/**
	 * Removes the unit's inner map once it is empty, so no empty entries linger.
	 */
	public static void clear(WeaponUnit root, ResourceLocation weaponId) {
		Map<ResourceLocation, DwellState> byW = DWELL.get(root);
		if (byW == null) {
			return;
		}
		byW.remove(weaponId);
		if (byW.isEmpty()) {
			DWELL.remove(root);
		}
	}

	public static void clearAll() {
		DWELL.clear();
	}
}
