// Stand-in for the vehicle mod's VehicleSound (ywzj_vehicle): a tickable sound that follows an entity at an offset.
package org.zenmerio.vehicle.audio;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class VehicleSound extends AbstractTickableSoundInstance {
    protected final int entityId;
    protected final Vec3 offset;
    protected final float distance;
    protected final boolean followEntity;
    protected final boolean stopWithEntity;

    public VehicleSound(SoundEvent event, float volume, float distance, float pitch, boolean looping, int delay,
                        boolean followEntity, boolean stopWithEntity, int entityId) {
        this(event, Vec3.f_82478_, volume, distance, pitch, looping, delay, followEntity, stopWithEntity, entityId);
    }

    public VehicleSound(SoundEvent event, Vec3 offset, float volume, float distance, float pitch, boolean looping, int delay,
                        boolean followEntity, boolean stopWithEntity, int entityId) {
        super(event, SoundSource.PLAYERS, RandomSource.m_216327_());
        this.offset = offset == null ? Vec3.f_82478_ : offset;
        this.volume = volume;
        this.distance = distance;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.followEntity = followEntity;
        this.stopWithEntity = stopWithEntity;
        this.entityId = entityId;
    }

    public void setVolume(float volume) { this.volume = volume; }

    public void play() { Minecraft.m_91087_().m_91106_().m_120367_(this); }

    public void stop() { m_119609_(); }

    /** Where the sound plays: the offset placed on the target position. */
    public Vec3 calRelativePos(Vec3 soundPos, Vec3 targetPos, boolean cameraEntityOnVehicle) {
        return targetPos.m_82549_(soundPos);
    }

    /** Follows the entity; stops when it is gone. */
    public void m_7788_() {
        Minecraft mc = Minecraft.m_91087_();
        Entity entity = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(entityId);
        if (entity == null) {
            if (stopWithEntity) stop();
            return;
        }
        boolean onVehicle = mc.f_91074_ != null && mc.f_91074_.m_20202_() == entity;
        Vec3 position = calRelativePos(offset, entity.m_20182_(), onVehicle);
        f_119575_ = position.f_82479_;
        f_119576_ = position.f_82480_;
        f_119577_ = position.f_82481_;
    }
}
