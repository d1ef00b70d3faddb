/*
 * Declares the dispenser canister entity, which adds nothing to the base round: its flight,
 * submunition release and end all come from RVP_BaseBullet, driven by the weapon data.
 */
package org.zenmerio.rvp.entity.projectile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

import org.zenmerio.rvp.all.RVP_Entities;

/**
 * What a dispenser drops: a canister that falls, releases its submunitions as its data says, and
 * goes off or is discarded like any round.
 */
public class RVP_DispensedEntity extends RVP_BaseBullet {
    public RVP_DispensedEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public RVP_DispensedEntity(EntityType<? extends Projectile> type, Level level, ResourceLocation weaponId) {
        super(type, level, weaponId);
    }

    public RVP_DispensedEntity(PlayMessages.SpawnEntity msg, Level level) {
        // The spawn message is not read; the entity type is fixed to RVP_DISPENSED and no weapon
        // id is passed.
        super(RVP_Entities.RVP_DISPENSED.get(), level);
    }
}
