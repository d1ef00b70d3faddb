/*
 * Gives gunner behaviours two ways to radar-lock a target and reports the outcome as an
 * RVP_GunnerActionResult. local drives the main radar of the station the weapon unit belongs to,
 * using GunnerGuidedWeaponController and RVP_RadarScanHelper. external leaves the lock to
 * GunnerExternalRadarController and the relay linked to the vehicle.
 */
package org.zenmerio.rvp.entity.gunner.behavior.action;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.entity.gunner.ai.GunnerExternalRadarController;
import org.zenmerio.rvp.entity.gunner.ai.GunnerGuidedWeaponController;
import org.zenmerio.rvp.radar.RVP_RadarScanHelper;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Radar locks for the gunner's target: with its own station's main radar, or through the radars
 * of the relay vehicle its vehicle is linked to.
 */
public final class RVP_GunnerRadarActions {
    RVP_GunnerRadarActions() {
    }

    /**
     * Switches the station's main radar on and locks the target once it is inside the radar's
     * envelope; without a target the lock is dropped.
     */
    public RVP_GunnerActionResult local(GunnerEntity gunner, AbstractVehicle vehicle, @Nullable WeaponUnit weaponUnit,
            @Nullable Entity target) {
        if (gunner == null || vehicle == null || vehicle.m_9236_().m_5776_()) {
            return RVP_GunnerActionResult.INVALID;
        }
        // Climbs to the root parent weapon unit first, so every unit of one station uses that
        // station's main radar; no weapon unit or no radar gives UNSUPPORTED.
        RadarUnit radar = weaponUnit == null ? null : weaponUnit.getRootParentWeaponUnit().getMainRadarUnit();
        if (radar == null) {
            return RVP_GunnerActionResult.UNSUPPORTED;
        }
        // A null target, or one failing m_6084_, clears the lock and still counts as EXECUTED.
        if (target == null || !target.m_6084_()) {
            radar.setLockedEntity(null);
            return RVP_GunnerActionResult.EXECUTED;
        }
        // The radar is switched on before the envelope test, so it stays on even when the result
        // is GATED.
        GunnerGuidedWeaponController.switchOn(radar);
        if (!RVP_RadarScanHelper.isWithinIlluminationEnvelope(radar, target)) {
            return RVP_GunnerActionResult.GATED;
        }
        radar.detect(target);
        radar.setLockedEntity(target);
        return RVP_GunnerActionResult.EXECUTED;
    }

    /** Locks the target through the linked relay's radars that see it. */
    public RVP_GunnerActionResult external(GunnerEntity gunner, AbstractVehicle vehicle, @Nullable WeaponUnit weaponUnit,
            @Nullable Entity target) {
        if (gunner == null || vehicle == null || vehicle.m_9236_().m_5776_()) {
            return RVP_GunnerActionResult.INVALID;
        }
        // UNSUPPORTED only when there is neither a relay search contact nor a target; otherwise
        // lockThroughRelay decides between EXECUTED and GATED.
        if (GunnerExternalRadarController.getRelaySearchContact(vehicle) == null && target == null) {
            return RVP_GunnerActionResult.UNSUPPORTED;
        }
        return GunnerExternalRadarController.lockThroughRelay(vehicle, weaponUnit, target)
                ? RVP_GunnerActionResult.EXECUTED : RVP_GunnerActionResult.GATED;
    }
}
