/*
 * Adds no flight behaviour of its own; every constructor hands off to RVP_BaseBullet, so the
 * rocket moves by the base bullet's tick.
 */
package org.zenmerio.rvp.entity.projectile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

import org.zenmerio.rvp.all.RVP_Entities;

/**
 * An unguided (or simply guided) rocket: the round's motor, drag and gravity flight.
 */
public class RVP_RocketEntity extends RVP_BaseBullet {
    public RVP_RocketEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public RVP_RocketEntity(EntityType<? extends Projectile> type, Level level, ResourceLocation weaponId) {
        super(type, level, weaponId);
    }

    /**
     * The spawn-message constructor ignores the message and always uses the registered RVP_ROCKET
     * type, with no weapon id.
     */
    public RVP_RocketEntity(PlayMessages.SpawnEntity msg, Level level) {
        super(RVP_Entities.RVP_ROCKET.get(), level);
    }
}
