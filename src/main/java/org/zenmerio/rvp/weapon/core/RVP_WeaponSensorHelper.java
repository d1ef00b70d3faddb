/*
 * Resolves a station's fire-control sensor type by walking up its parent chain.
 */
package org.zenmerio.rvp.weapon.core;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * The fire-control sensor a station works with: its own, else the nearest parent station's, else
 * CCIP.
 */
public final class RVP_WeaponSensorHelper {
    private RVP_WeaponSensorHelper() {
    }

    public static WeaponUnitData.FireControlSensorType effectiveSensorType(@Nullable WeaponUnit unit) {
        // The first station from the unit upward with a sensor type set decides; a null unit or a
        // chain with none set gives CCIP.
        for (WeaponUnit current = unit; current != null; current = current.getParentWeaponUnit()) {
            if (current.getFireControlSensorType() != null) {
                return current.getFireControlSensorType();
            }
        }
        return WeaponUnitData.FireControlSensorType.CCIP;
    }
}
