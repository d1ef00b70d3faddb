/*
 * Decides whether a seeker may home on an entity: null never passes, decoys pass unless friendly
 * to the shooter or carrier, munitions are judged by ownership and vehicle IFF, and any other
 * entity passes.
 */
package org.zenmerio.rvp.guidance;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.countermeasure.RVP_DecoyEntity;
import org.zenmerio.rvp.ecm.RVP_EcmIff;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public final class RVP_SeekerTargetFilter {
    private RVP_SeekerTargetFilter() {}

    /**
     * Also rejects the seeker itself before the ownership checks run.
     */
    public static boolean allows(RVP_BaseBullet seeker,
                                 @Nullable Entity target) {
        return target != null && !sameIdentity(seeker, target)
                && allows(seeker.m_19749_(), seeker.getShooterVehicle(), target);
    }

    public static boolean allows(@Nullable Entity shooter,
                                 @Nullable AbstractVehicle carrier,
                                 @Nullable Entity target) {
        if (target == null) return false;
        if (target instanceof RVP_DecoyEntity decoy) {
            return !decoy.isFriendlyTo(shooter, carrier);
        }
        if (target instanceof RVP_BaseBullet ammo) {
            AbstractVehicle ammoCarrier = ammo.getShooterVehicle();
            // Munitions from the same carrier are never targets; an empty m_20197_ list on the
            // other carrier makes its munition a target before the owner and IFF checks are
            // reached.
            if (sameIdentity(carrier, ammoCarrier)) return false;
            if (carrier != null && ammoCarrier != null
                    && ammoCarrier.m_20197_().isEmpty()) {
                return true;
            }
            if (sameIdentity(shooter, ammo.m_19749_())
                    && (carrier == null || ammoCarrier != null)) return false;
            return !RVP_EcmIff.areVehiclesFriendly(carrier, ammoCarrier);
        }
        return true;
    }

    /**
     * Matches by reference or by equal UUID, so two objects for the same entity count as one.
     */
    private static boolean sameIdentity(@Nullable Entity a, @Nullable Entity b) {
        return a != null && b != null && (a == b
                || a.m_20148_() != null && a.m_20148_().equals(b.m_20148_()));
    }
}
