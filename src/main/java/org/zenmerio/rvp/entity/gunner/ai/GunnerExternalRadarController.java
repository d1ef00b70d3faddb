/*
 * Lets a gunner search and lock with the radars of the relay vehicle its own vehicle is linked to,
 * rather than with sensors it carries. Both methods look up the relay through the link helper on
 * every call and do nothing when there is none. getRelaySearchContact only reads the relay's
 * radars. lockThroughRelay writes one lock to every relay radar that sees the target, then to the
 * gunner's weapon station.
 */
package org.zenmerio.rvp.entity.gunner.ai;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.radar.RVP_ExternalRadarLinkHelper;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * A gunner's use of the radars of the relay vehicle its vehicle is linked to: their contacts stand
 * in for its own search, and their lock guides its radar missiles.
 */
public final class GunnerExternalRadarController {
    private GunnerExternalRadarController() {
    }

    /**
     * The relay's first live lock among its radars that are on, else the relay contact nearest the
     * vehicle; null without a linked relay.
     */
    @Nullable
    public static Entity getRelaySearchContact(AbstractVehicle vehicle) {
        // The relay is looked up on each call, so a link that has been dropped stops counting at
        // once.
        AbstractVehicle relay = RVP_ExternalRadarLinkHelper.getLinkedRelayVehicle(vehicle).orElse(null);
        if (relay == null) {
            return null;
        }
        Entity nearest = null;
        double nearestSqr = Double.MAX_VALUE;
        for (PartUnit<?> part : relay.getPartUnits()) {
            // Parts that are not radars, and radars switched off, are skipped, so an off radar's
            // old lock or contacts never count.
            if (!((Object) part instanceof RadarUnit radar) || !radar.isOn()) {
                continue;
            }
            // A live lock beats any contact and ends the scan, so when several radars lock
            // different targets, part order decides which one is returned. A dead lock falls
            // through to that radar's contacts.
            if (radar.getLockedEntity() != null && radar.getLockedEntity().m_6084_()) {
                return radar.getLockedEntity();
            }
            for (RadarUnit.DetectedObject contact : radar.getDetectedEntities().values()) {
                // The gunner's own vehicle may appear among the relay's contacts and is excluded.
                // Squared distances are compared, and strict less-than keeps the first contact
                // found when two are equally far.
                if (contact.entity != null && contact.entity.m_6084_() && contact.entity != vehicle
                        && contact.entity.m_20280_(vehicle) < nearestSqr) {
                    nearestSqr = contact.entity.m_20280_(vehicle);
                    nearest = contact.entity;
                }
            }
        }
        // Null when no radar is on or none holds a live contact.
        return nearest;
    }

    /**
     * Has the relay's radars that are on and hold the target as a contact lock it, and hands that
     * lock to the gunner's station. False when no relay radar sees the target.
     */
    public static boolean lockThroughRelay(AbstractVehicle vehicle, @Nullable WeaponUnit weaponUnit, @Nullable Entity target) {
        AbstractVehicle relay = RVP_ExternalRadarLinkHelper.getLinkedRelayVehicle(vehicle).orElse(null);
        if (relay == null || target == null || !target.m_6084_()) {
            return false;
        }
        boolean locked = false;
        for (PartUnit<?> part : relay.getPartUnits()) {
            // A radar qualifies if it already locks the target or lists it among its contacts,
            // keyed by the target's entity id. Every qualifying radar is locked, not just the
            // first.
            if ((Object) part instanceof RadarUnit radar && radar.isOn()
                    && (radar.getLockedEntity() == target || radar.getDetectedEntities().containsKey(target.m_19879_()))) {
                radar.setLockedEntity(target);
                locked = true;
            }
        }
        // The station is touched only when at least one relay radar took the lock, so a failed
        // attempt leaves its earlier lock in place.
        if (locked && weaponUnit != null) {
            weaponUnit.setLockedEntity(target);
        }
        return locked;
    }
}
