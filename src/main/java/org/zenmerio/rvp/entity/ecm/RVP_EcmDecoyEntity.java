/*
 * A drifting decoy entity that moves by a fixed step each tick, changes direction slightly at
 * intervals and removes itself once its age reaches a synced lifetime. initDecoy supplies the
 * owner id, name, lifetime and starting velocity after construction. All movement and expiry logic
 * runs only when f_46443_ is false. Any damage that reaches m_6469_ in that state ends the decoy
 * with particles and a sound.
 */
package org.zenmerio.rvp.entity.ecm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PlayMessages;

import org.jetbrains.annotations.NotNull;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.vehicle.util.EntityUtil;

public class RVP_EcmDecoyEntity extends Entity {
    /**
     * Synced lifetime in ticks; m_8097_ registers it with a default of 200 and initDecoy
     * overwrites it.
     */
    private static final EntityDataAccessor<Integer> DATA_LIFETIME = SynchedEntityData.m_135353_(
            RVP_EcmDecoyEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Stays -1 until initDecoy assigns an owner.
     */
    private int ownerVehicleId = -1;
    private String nctrName = "";

    public RVP_EcmDecoyEntity(EntityType<?> type, Level level) {
        super((EntityType) type, level);
    }

    public RVP_EcmDecoyEntity(PlayMessages.SpawnEntity ignored, Level level) {
        this((EntityType) RVP_Entities.RVP_ECM_DECOY.get(), level);
    }

    /**
     * Lifetimes below 1 are clamped, so passing 0 or -5 stores 1 and the decoy expires on its
     * first aged tick.
     */
    public void initDecoy(int ownerVehicleId, String nctrName, int lifetimeTicks, Vec3 driftVelocity) {
        this.ownerVehicleId = ownerVehicleId;
        this.nctrName = nctrName == null ? "" : nctrName;
        this.f_19804_.m_135381_(DATA_LIFETIME, Math.max(1, lifetimeTicks));
        m_20256_(driftVelocity);
    }

    public int getOwnerVehicleId() {
        return this.ownerVehicleId;
    }

    public String getNctrName() {
        return this.nctrName;
    }

    public int getLifetimeTick() {
        return this.f_19804_.m_135370_(DATA_LIFETIME);
    }

    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_)
            return;
        // Runs every 20 ticks, at ages 0, 20, 40 and so on.
        if (this.f_19797_ % 20 == 0)
            EntityUtil.keepChunkLoaded(this, m_20182_());
        // Because the test is >=, a lifetime of 200 removes the decoy when f_19797_ reaches 200.
        if (this.f_19797_ >= getLifetimeTick()) {
            m_146870_();

            return;
        }
        Vec3 velocity = m_20184_();
        // Every 40 ticks, slightly perturb the drift direction while keeping its speed
        if (this.f_19797_ % 40 == 0) {
            // The random offset is scaled by 0.05 around zero and added equally to x and z.
            // Normalising and then rescaling by the old length keeps the speed and changes only
            // the direction.
            double jitter = (this.f_19796_.m_188500_() - 0.5D) * 0.05D;
            velocity = velocity.m_82520_(jitter, 0.0D, jitter).m_82541_().m_82490_(velocity.m_82553_());
        }
        Vec3 nextPos = m_20182_().m_82549_(velocity);
        // The position is set straight to nextPos, so nothing collides along the way.
        if (m_9236_().m_46805_(BlockPos.m_274446_(nextPos))) {
            m_20256_(velocity);
            m_146884_(nextPos);
        } else {
            // Next position is not loaded: turn back horizontally
            m_20334_(-velocity.f_82479_, velocity.f_82480_, -velocity.f_82481_);
        }
    }

    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Any positive or zero amount ends a live decoy in one hit; later calls return false once
        // m_6084_ is false.
        if (!m_9236_().f_46443_ && m_6084_()) {
            ServerLevel serverLevel = (ServerLevel) m_9236_();
            Vec3 pos = m_20182_();
            serverLevel.m_8767_(ParticleTypes.f_123813_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 3, 0.4D,
                    0.4D, 0.4D, 0.0D);
            serverLevel.m_8767_(ParticleTypes.f_123759_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 8, 0.6D,
                    0.6D, 0.6D, 0.02D);
            m_9236_().m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11913_,
                    SoundSource.NEUTRAL, 0.8F, 1.2F);
            m_146870_();
            return true;
        }
        return false;
    }

    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_LIFETIME, 200);
    }

    protected void m_7380_(CompoundTag tag) {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    public boolean m_6087_() {
        return true;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_6000_(double x, double y, double z) {
        return false;
    }

    /**
     * Constant answers mark the decoy as pickable, not pushable, not affected by m_6000_ and with
     * m_20068_ true.
     */
    public boolean m_20068_() {
        return true;
    }
}
