// Stand-in for the vehicle mod's ElectroOptical seeker (ywzj_vehicle): whether an EO seeker accepts a target.
package org.zenmerio.vehicle.vehicle.weapon.seeker;

import net.minecraft.world.entity.Entity;

import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public class ElectroOptical {
    /** The target when the unit's seeker can hold it: it exists, is alive and is not the unit's own vehicle. */
    public static Entity checkTarget(WeaponUnit unit, Entity target) {
        if (unit == null || target == null || !target.m_6084_() || target == unit.getVehicle()) return null;
        return target;
    }
}
