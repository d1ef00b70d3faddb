// Stand-in for the vehicle mod's Infrared seeker (ywzj_vehicle): the infrared target search of a weapon unit.
package org.zenmerio.vehicle.vehicle.weapon.seeker;

import net.minecraft.world.entity.Entity;

import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public class Infrared {
    /** Plain: the heat search is the vehicle mod's seeker logic; no target is found. */
    public static Entity findTarget(WeaponUnit unit, float maxAngle) {
        return null;
    }
}
