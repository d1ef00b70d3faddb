/*
 * Shared entry point holding one instance of each gunner action group, so every caller uses the
 * same objects. Weapon actions receive the guidance group and defense actions receive the weapon
 * group, so those fields must be declared after their dependencies.
 */
package org.zenmerio.rvp.entity.gunner.behavior.action;

public final class RVP_GunnerActionGateway {
	/**
	 * Built at class load, when all groups are created in declaration order.
	 */
	public static final RVP_GunnerActionGateway INSTANCE = new RVP_GunnerActionGateway();

	private final RVP_GunnerMovementActions movement = new RVP_GunnerMovementActions();
	private final RVP_GunnerTargetActions target = new RVP_GunnerTargetActions();
	private final RVP_GunnerGuidanceActions guidance = new RVP_GunnerGuidanceActions();
	/**
	 * Needs guidance already set; moving this line above it would pass null.
	 */
	private final RVP_GunnerWeaponActions weapons = new RVP_GunnerWeaponActions(this.guidance);
	private final RVP_GunnerRadarActions radar = new RVP_GunnerRadarActions();
	/**
	 * Needs weapons already set, for the same reason.
	 */
	private final RVP_GunnerDefenseActions defense = new RVP_GunnerDefenseActions(this.weapons);
	private final RVP_GunnerSupplyActions supply = new RVP_GunnerSupplyActions();

	private RVP_GunnerActionGateway() {
	}

	public RVP_GunnerMovementActions movement() {
		return this.movement;
	}

	public RVP_GunnerTargetActions target() {
		return this.target;
	}

	public RVP_GunnerWeaponActions weapons() {
		return this.weapons;
	}

	public RVP_GunnerRadarActions radar() {
		return this.radar;
	}

	public RVP_GunnerGuidanceActions guidance() {
		return this.guidance;
	}

	public RVP_GunnerDefenseActions defense() {
		return this.defense;
	}

	public RVP_GunnerSupplyActions supply() {
		return this.supply;
	}
}
