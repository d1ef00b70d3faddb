// Stand-in for the vehicle mod's AerialBombEntity (ywzj_vehicle): a dropped bomb.
package org.zenmerio.vehicle.entity.weapon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AerialBombEntity extends AmmoEntity {
    public AerialBombEntity(EntityType<? extends AerialBombEntity> type, Level level) {
        super(type, level);
    }
}
