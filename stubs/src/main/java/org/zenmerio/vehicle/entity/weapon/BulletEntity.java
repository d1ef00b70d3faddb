// Stand-in for the vehicle mod's BulletEntity (ywzj_vehicle): a gun or cannon round.
package org.zenmerio.vehicle.entity.weapon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class BulletEntity extends AmmoEntity {
    public BulletEntity(EntityType<? extends BulletEntity> type, Level level) {
        super(type, level);
    }
}
