// Stand-in for the vehicle mod's VehiclePart (ywzj_vehicle): a detached piece of a vehicle, itself a vehicle entity.
package org.zenmerio.vehicle.entity.misc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class VehiclePart extends AbstractVehicle {
    public VehiclePart(EntityType<?> type, Level level) {
        super(type, level);
    }
}
