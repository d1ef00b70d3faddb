// Stand-in for the vehicle mod's MissileEntity (ywzj_vehicle): a guided missile holding its weapon id, target and seeker state.
package org.zenmerio.vehicle.entity.weapon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MissileEntity extends AmmoEntity {
    public Entity targetEntity;
    public Vec3 targetPos;
    public boolean activeRadarOn;
    public boolean activeRadarCatch;
    public int activeRadarLostTargetTick;
    protected ResourceLocation weaponId;
    protected boolean motorBurning;

    public MissileEntity(EntityType<? extends MissileEntity> type, Level level) {
        super(type, level);
    }

    public ResourceLocation getWeaponId() { return weaponId; }
    public boolean isMotorBurning() { return motorBurning; }
}
