// Stand-in for the vehicle mod's WheeledVehicle (ywzj_vehicle): a wheeled ground vehicle.
package org.zenmerio.vehicle.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WheeledVehicle extends AbstractVehicle {
    public WheeledVehicle(EntityType<?> type, Level level) {
        super(type, level);
    }
}
