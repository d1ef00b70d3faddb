// Stand-in for the vehicle mod's RocketEntity (ywzj_vehicle): an unguided rocket.
package org.zenmerio.vehicle.entity.weapon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RocketEntity extends AmmoEntity {
    public RocketEntity(EntityType<? extends RocketEntity> type, Level level) {
        super(type, level);
    }
}
