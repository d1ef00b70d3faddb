/*
 * Keeps a vehicle's radar and weapon state from treating the vehicle itself as a contact or lock.
 * isSelf compares two entities by their m_19879_ values, and the other methods build on it.
 * detectNonSelf admits a contact only after the self, main-radar, phase-height and capacity
 * checks, in that order. purgeVehicle walks the vehicle's part units and strips self entries from
 * radars, weapon locks and the warning receiver's targets.
 */
package org.zenmerio.rvp.radar;

import java.util.List;

import net.minecraft.world.entity.Entity;

import org.zenmerio.rvp.ext.RadarUnitDataExt;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public final class RVP_RadarSelfFilter {
    private RVP_RadarSelfFilter() {
    }

    public static boolean isSelf(Entity owner, Entity target) {
        // A null on either side yields false, so a missing entity never counts as self.
        return owner != null && target != null && owner.m_19879_() == target.m_19879_();
    }

    public static void removeSelfTargets(Entity owner, List<Entity> targets) {
        targets.removeIf(target -> isSelf(owner, target));
    }

    public static boolean isPhaseRadar(RadarUnit radar) {
        // Only radar data implementing RadarUnitDataExt can be phase; the mode match ignores case,
        // and a null mode gives false.
        return radar.getData() instanceof RadarUnitDataExt ext
                && "phase".equalsIgnoreCase(ext.ywzj_rvp$getScanAnimationMode());
    }

    public static boolean passesPhaseHeight(RadarUnit radar, Entity target) {
        // Non-phase radars always pass; phase radars test the target using m_82399_ of its
        // m_20191_ box.
        return !isPhaseRadar(radar)
                || RVP_RadarScanHelper.isWithinScanHeight(radar, target, target.m_20191_().m_82399_());
    }

    public static void detectNonSelf(WeaponUnit weapon, Entity target) {
        if (target == null || isSelf(weapon.getVehicle(), target)) {
            return;
        }
        RadarUnit radar = weapon.getMainRadarUnit();
        if (radar == null) {
            return;
        }
        // The height check runs before the capacity check, so a target outside the phase band
        // never uses up a contact slot.
        if (!passesPhaseHeight(radar, target)) {
            return;
        }
        if (RVP_RadarScanHelper.hasRoomForContact(radar, target)) {
            radar.detect(target);
        }
    }

    public static void purgeRadar(RadarUnit radar) {
        Entity owner = radar.getVehicle();
        // An entry goes if its key equals the owner's m_19879_ value or if its stored entity is
        // the owner, so both the key and the entity are checked.
        radar.getDetectedEntities().entrySet().removeIf(entry ->
                entry.getKey() == owner.m_19879_() || isSelf(owner, entry.getValue().entity));

        if (isSelf(owner, radar.getLockedEntity())) {
            radar.setLockedEntity(null);
        }
    }

    public static void purgeVehicle(AbstractVehicle vehicle) {
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            if ((Object) part instanceof RadarUnit radar) {
                purgeRadar(radar);
            }
            if (part instanceof WeaponUnit weapon && isSelf(vehicle, weapon.getLockedEntity())) {
                // The pending radar lock is cleared before the weapon's own lock is dropped.
                RVP_RadarRoleHelper.clearPendingRadarLock(weapon);
                weapon.setLockedEntity(null);
            }
        }
        if (vehicle.warningReceiver != null) {
            // Boxing passes the id as an object, so a List-typed targets removes that value
            // instead of treating it as an index.
            vehicle.warningReceiver.targets.remove(Integer.valueOf(vehicle.m_19879_()));
        }
    }
}
