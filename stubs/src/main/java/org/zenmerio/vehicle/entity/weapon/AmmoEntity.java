// Stand-in for the vehicle mod's AmmoEntity (ywzj_vehicle): a fired round, holding the vehicle that fired it.
package org.zenmerio.vehicle.entity.weapon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public abstract class AmmoEntity extends Projectile {
    public AbstractVehicle vehicle;

    /** Takes any projectile type: the mod's factory hands its rounds an EntityType<? extends Projectile>. */
    protected AmmoEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() { }

    @Override
    protected void m_7378_(CompoundTag tag) { }

    @Override
    protected void m_7380_(CompoundTag tag) { }
}
