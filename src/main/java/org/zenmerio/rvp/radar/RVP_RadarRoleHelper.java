/*
 * Picks the entity a weapon station treats as locked, from its own lock and its main radar's lock,
 * and clears the radar's lock once the station has taken it. getEffectiveRfLockedEntity builds on
 * getLockedRadarEntity, and every method accepts a null station or a missing radar.
 */
package org.zenmerio.rvp.radar;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Which lock a station's radar role gives: the main radar's lock (pending until the station takes
 * it), and for RF fire control the station's own lock.
 */
public final class RVP_RadarRoleHelper {
    private RVP_RadarRoleHelper() {
    }

    /**
     * The lock of the station's main radar while that radar is on, else null.
     */
    @Nullable
    public static Entity getLockedRadarEntity(@Nullable WeaponUnit unit) {
        RadarUnit radar = unit == null ? null : unit.getMainRadarUnit();
        // Switching the radar off only hides its lock from this method; nothing here clears it.
        return radar != null && radar.isOn() ? radar.getLockedEntity() : null;
    }

    /**
     * The lock a semi-active seeker rides: an RF station's own lock first, then its radar's lock.
     */
    @Nullable
    public static Entity getEffectiveRfLockedEntity(@Nullable WeaponUnit unit) {
        if (unit == null) {
            return null;
        }
        // Only an RF station with a lock of its own prefers that lock. Any other sensor type, or
        // an RF station with no lock, falls through to the radar's lock.
        if (unit.getFireControlSensorType() == WeaponUnitData.FireControlSensorType.RF && unit.getLockedEntity() != null) {
            return unit.getLockedEntity();
        }
        return getLockedRadarEntity(unit);
    }

    /**
     * Drops the main radar's lock that would otherwise be handed to the station again.
     */
    public static void clearPendingRadarLock(@Nullable WeaponUnit unit) {
        RadarUnit radar = unit == null ? null : unit.getMainRadarUnit();
        if (radar != null) {
            // Clearing the lock on the radar, not the station, is what stops it being offered
            // again through getLockedRadarEntity.
            radar.setLockedEntity(null);
        }
    }
}
