// Stand-in for the vehicle mod's FakePlayer (ywzj_vehicle): a placeholder entity carrying the name of the player it stands for.
package org.zenmerio.vehicle.entity.misc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FakePlayer extends Entity {
    /** Name of the represented player (a string value; the host's serializer list carries no STRING kind). */
    public static final EntityDataAccessor<String> NAME =
            SynchedEntityData.m_135353_(FakePlayer.class, new EntityDataSerializer<String>() { });

    public FakePlayer(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(NAME, "");
    }

    @Override
    protected void m_7378_(CompoundTag tag) { }

    @Override
    protected void m_7380_(CompoundTag tag) { }
}
