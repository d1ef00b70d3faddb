/*
 * On the server, counts rounds a gunner fires from a tracked or wheeled vehicle's multi-weapon.
 * After a random 3 to 9 rounds, it switches to another leaf weapon that still has ammo. Leaves are
 * index paths through nested multi-weapons, and the current leaf is found by following selected
 * indices. A switch returns the old leaf's loaded rounds to the vehicle inventory or drops them,
 * selects the new path, then empties and reloads the new leaf. Counter state lives on the gunner.
 */
package org.zenmerio.rvp.entity.gunner.behavior.action;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.vehicle.RVP_VehicleMultiWeapons;
import org.zenmerio.vehicle.all.AllItems;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.TrackedVehicle;
import org.zenmerio.vehicle.entity.vehicle.WheeledVehicle;
import org.zenmerio.vehicle.entity.weapon.AmmoEntity;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

public final class RVP_GunnerAmmoSelector {
	private static final int SWITCH_SHOT_MIN = 3;
	private static final int SWITCH_SHOT_MAX = 9;

	private RVP_GunnerAmmoSelector() {
	}

	public static void onShotFired(GunnerEntity gunner, AbstractVehicle vehicle, Entity target,
			AbstractVehicleWeapon<?> topWeapon, int firedRounds) {
		if (gunner == null || vehicle == null || topWeapon == null || firedRounds <= 0) {
			return;
		}
		// Client-side calls do nothing; inventory and selection changes happen only on the server.
		if (vehicle.m_9236_().m_5776_()) {
			return;
		}
		if (target instanceof AmmoEntity) {
			return;
		}
		if (!(vehicle instanceof TrackedVehicle) && !(vehicle instanceof WheeledVehicle)) {
			return;
		}
		if (!(topWeapon instanceof VehicleMultiWeapons multi)) {
			return;
		}

		List<LeafPath> leaves = collectLeaves(multi);
		// With one leaf or none there is nothing to switch to.
		if (leaves.size() <= 1) {
			return;
		}

		// The identity hash ties the counter to this weapon object. A different weapon, or a
		// threshold not yet set, restarts the count with a fresh threshold.
		int weaponKey = System.identityHashCode(multi);
		if (gunner.getAmmoSwitchWeaponKey() != weaponKey || gunner.getAmmoSwitchShotThreshold() <= 0) {
			gunner.setAmmoSwitchWeaponKey(weaponKey);
			gunner.setAmmoSwitchShotCount(0);
			gunner.setAmmoSwitchShotThreshold(nextThreshold(gunner));
		}

		// Whole bursts count: with threshold 5 and count 3, a 4-round burst gives 7, which
		// triggers a switch, and the surplus 2 is discarded by the reset.
		gunner.setAmmoSwitchShotCount(gunner.getAmmoSwitchShotCount() + firedRounds);
		if (gunner.getAmmoSwitchShotCount() < gunner.getAmmoSwitchShotThreshold()) {
			return;
		}

		// The counter resets before candidates are checked, so a round with no candidate still
		// starts a new threshold.
		gunner.setAmmoSwitchShotCount(0);
		gunner.setAmmoSwitchShotThreshold(nextThreshold(gunner));

		LeafPath current = currentLeaf(multi);
		List<LeafPath> candidates = new ArrayList<>(leaves.size());
		for (LeafPath leaf : leaves) {
			// Excludes the current leaf by path and any leaf whose hasAmmo is false.
			if (!leaf.path().equals(current.path()) && leaf.weapon().hasAmmo()) {
				candidates.add(leaf);
			}
		}
		if (candidates.isEmpty()) {
			return;
		}

		// Picks one candidate uniformly at random.
		LeafPath selected = candidates.get(gunner.m_217043_().m_188503_(candidates.size()));
		switchTo(vehicle, multi, current.weapon(), selected);
		gunner.resetReloadSettle();
	}

	private static List<LeafPath> collectLeaves(VehicleMultiWeapons top) {
		List<LeafPath> out = new ArrayList<>();
		collectLeaves(top, List.of(), out);
		return out;
	}

	/**
	 * Each path is the prefix plus this index. If a grouped weapon has ammo exclusions, a nested
	 * multi-weapon counts as one leaf at its installed variant instead of being expanded. For [A,
	 * M[B,C]] with C selected, that gives [0]->A and [1,1]->C; otherwise it gives [0]->A, [1,0]->B
	 * and [1,1]->C.
	 */
	private static void collectLeaves(VehicleMultiWeapons multi, List<Integer> prefix, List<LeafPath> out) {
		List<AbstractVehicleWeapon<?>> subWeapons = multi.getSubWeapons();
		boolean fixedVariants = multi instanceof RVP_VehicleMultiWeapons grouped && grouped.hasAmmoExclusions();
		for (int index = 0; index < subWeapons.size(); index++) {
			AbstractVehicleWeapon<?> sub = subWeapons.get(index);
			List<Integer> path = new ArrayList<>(prefix);
			path.add(index);
			if (sub instanceof VehicleMultiWeapons nested) {
				if (fixedVariants) {
					LeafPath installed = currentLeaf(nested);
					path.addAll(installed.path());
					out.add(new LeafPath(List.copyOf(path), installed.weapon()));
				} else {
					collectLeaves(nested, path, out);
				}
			} else {
				out.add(new LeafPath(List.copyOf(path), sub));
			}
		}
	}

	/**
	 * Follows selected indices down the tree. An out-of-range index, including one into an empty
	 * list, stops there and returns that multi-weapon with the path so far.
	 */
	private static LeafPath currentLeaf(VehicleMultiWeapons top) {
		List<Integer> path = new ArrayList<>();
		AbstractVehicleWeapon<?> current = top;
		while (current instanceof VehicleMultiWeapons multi) {
			int selected = multi.getSelectedIndex();
			if (selected < 0 || selected >= multi.getSubWeapons().size()) {
				break;
			}
			path.add(selected);
			current = multi.getSubWeapons().get(selected);
		}
		return new LeafPath(List.copyOf(path), current);
	}

	private static void switchTo(AbstractVehicle vehicle, VehicleMultiWeapons top, AbstractVehicleWeapon<?> oldLeaf,
			LeafPath target) {
		// Descends to the innermost selected weapon so the rounds come from the weapon that
		// actually holds them.
		while (oldLeaf instanceof VehicleMultiWeapons nested && !nested.getSubWeapons().isEmpty()) {
			oldLeaf = nested.getSelectedWeapon();
		}
		ejectOldAmmo(vehicle, oldLeaf);
		VehicleMultiWeapons multi = top;
		AbstractVehicleWeapon<?> newLeaf = target.weapon();
		// Sets each level's selected index in turn, moving into a nested multi-weapon so the next
		// index applies to it.
		for (int index : target.path()) {
			if (index < 0 || index >= multi.getSubWeapons().size()) {
				return;
			}
			multi.setSelectedIndex(index);
			AbstractVehicleWeapon<?> sub = multi.getSubWeapons().get(index);
			newLeaf = sub;
			if (sub instanceof VehicleMultiWeapons nested) {
				multi = nested;
			}
		}
		while (newLeaf instanceof VehicleMultiWeapons nested && !nested.getSubWeapons().isEmpty()) {
			newLeaf = nested.getSelectedWeapon();
		}
		// The new leaf starts empty. A reload starts only when its data has a positive reload
		// time.
		newLeaf.setRemainAmmo(0);
		if (newLeaf.getData() != null && newLeaf.getData().getReload().getTime() > 0) {
			newLeaf.startReload();
		}
	}

	private static void ejectOldAmmo(AbstractVehicle vehicle, AbstractVehicleWeapon<?> oldWeapon) {
		int oldAmmo = oldWeapon.getRemainAmmo();
		// With no rounds, client side or no reload data, nothing is returned, but the rounds are
		// still zeroed below.
		if (oldAmmo > 0 && !vehicle.m_9236_().m_5776_() && oldWeapon.getData().getReload() != null) {
			var ammoArray = oldWeapon.getData().getReload().getAmmo().m_43908_();
			if (ammoArray.length > 0) {
				// The returned stack copies the first listed ammo item, sized to the leftover
				// rounds; the reference lets the lambda replace it.
				AtomicReference<ItemStack> returnStack = new AtomicReference<>(ammoArray[0].m_41777_());
				returnStack.get().m_41764_(oldAmmo);
				vehicle.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(itemHandler -> {
					// A creative ammo source swallows the returned rounds
					for (int i = 0; i < itemHandler.getSlots(); i++) {
						if (itemHandler.getStackInSlot(i).m_41720_() == AllItems.AMMO_CREATIVE.get()) {
							returnStack.set(ItemStack.f_41583_);
							return;
						}
					}
					for (int i = 0; i < itemHandler.getSlots(); i++) {
						returnStack.set(itemHandler.insertItem(i, returnStack.get(), false));
						if (returnStack.get().m_41619_()) {
							break;
						}
					}
				});
				// Rounds that no slot accepts are dropped at the vehicle.
				if (!returnStack.get().m_41619_()) {
					vehicle.m_19983_(returnStack.get());
				}
			}
		}
		oldWeapon.setRemainAmmo(0);
	}

	private static int nextThreshold(GunnerEntity gunner) {
		// Three plus a value from 0 to 6, so each threshold is 3 to 9 rounds inclusive.
		return SWITCH_SHOT_MIN + gunner.m_217043_().m_188503_(SWITCH_SHOT_MAX - SWITCH_SHOT_MIN + 1);
	}

	/**
	 * A weapon plus the selected-index path from the top multi-weapon that reaches it.
	 */
	private record LeafPath(List<Integer> path, AbstractVehicleWeapon<?> weapon) {
	}
}
