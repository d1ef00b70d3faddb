// Stand-in for the vehicle mod's NoneVehicle (ywzj_vehicle): a static emplacement.
package org.zenmerio.vehicle.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class NoneVehicle extends AbstractVehicle {
    public NoneVehicle(EntityType<?> type, Level level) {
        super(type, level);
    }
}
