// Stand-in for the vehicle mod's TrackedVehicle (ywzj_vehicle): a tracked ground vehicle.
package org.zenmerio.vehicle.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TrackedVehicle extends AbstractVehicle {
    public TrackedVehicle(EntityType<?> type, Level level) {
        super(type, level);
    }
}
