/*
 * Tracks one weapon slot's heat, which shots raise and per-tick cooling lowers, and latches an
 * overheat that blocks firing until heat is back at zero. Every call rereads the slot's config, so
 * a slot without a vehicle or weapon unit behaves as disabled. onFire and tick are package-private
 * and are driven by the owning weapon.
 */
package org.zenmerio.rvp.weapon.core;

import org.zenmerio.rvp.config.RVP_VehicleWeaponHeatConfig;
import org.zenmerio.rvp.config.RVP_VehicleWeaponHeatConfigCache;

/**
 * Heat of one weapon slot, configured per vehicle and slot (rvp_weapon_heat). Each shot adds
 * heat_count; reaching max_heat_count overheats the weapon and adds overheat_extra_heat, and it
 * cannot fire until it has cooled to 0. Cooling starts at 1 per tick after a shot and grows by
 * heat_decay_accel each tick.
 */
public class RVP_FireController {
    private final RVP_WeaponBase weapon;
    private double heat;
    private double cooling;
    private boolean overheated;

    public RVP_FireController(RVP_WeaponBase weapon) {
        this.weapon = weapon;
    }

    private RVP_VehicleWeaponHeatConfig config() {
        if (weapon.getVehicle() == null || weapon.getWeaponUnit() == null) {
            return RVP_VehicleWeaponHeatConfig.DISABLED;
        }
        return RVP_VehicleWeaponHeatConfigCache.get(weapon.getVehicle().getVehicleId(), weapon.getWeaponUnit().getId(), weapon.getIndex());
    }

    public boolean hasHeat() {
        return config().enabled();
    }

    /** Heat over the maximum; above 1 while overheated (the extra heat). */
    public float heatRatio() {
        RVP_VehicleWeaponHeatConfig config = config();
        return config.enabled() ? (float) (heat / config.maxHeatCount()) : 0.0f;
    }

    public String getHeatLabel() {
        return config().heatLabel();
    }

    public String getHeatLabelCn() {
        return config().heatLabelCn();
    }

    public boolean isOverheated() {
        return overheated;
    }

    void onFire() {
        RVP_VehicleWeaponHeatConfig config = config();
        if (!config.enabled()) return;
        heat += config.heatCount();
        cooling = 0.0D;
        // The extra heat is added once, on the shot that first reaches the maximum, because the
        // flag stays set until heat is back at 0.
        if (!overheated && heat >= config.maxHeatCount()) {
            overheated = true;
            heat += config.overheatExtraHeat();
        }
    }

    void tick() {
        if (heat <= 0.0D) return;
        // Cooling restarts at 1 after each shot and grows every tick: heat 10 with accel 0.5 goes
        // 9, 7.5, 5.5, 3, then 0, which clears the overheat.
        cooling = cooling <= 0.0D ? 1.0D : cooling + Math.max(0.0D, config().heatDecayAccel());
        heat = Math.max(0.0D, heat - cooling);
        if (heat <= 0.0D) overheated = false;
    }
}
