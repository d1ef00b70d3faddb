/*
 * Drives a falling bomb projectile. On the client it replaces the inherited position smoothing
 * with its own, which estimates a per-tick velocity from successive server positions, aims a
 * little ahead and closes the gap over a few ticks. The override that receives server positions
 * feeds updateClientPredict and sets the lerp target, and the tick override later uses that target
 * in tickClientLerp and also runs tickSound. tickMotion adds a fixed downward pull for bombs
 * without propulsion whose data gives zero gravity.
 */
package org.zenmerio.rvp.entity.projectile;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.PlayMessages;

import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.all.RVP_Sounds;
import org.zenmerio.vehicle.audio.VehicleSound;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.PhysicsEngine;

public class RVP_BombEntity extends RVP_BaseBullet {
    /**
     * The target is reached in 3 ticks: each step covers 1/steps of the remaining gap, so first
     * 1/3, then 1/2, then all of it.
     */
    private static final int CLIENT_LERP_STEPS = 3;
    private static final int CLIENT_PREDICT_TICKS = 2;
    /**
     * This caps the estimated displacement per tick; anything faster is treated as a jump, and
     * prediction is zeroed.
     */
    private static final double MAX_PREDICT_SPEED = 32.0D;
    /**
     * Samples further apart than this many game ticks are too stale to derive a velocity from.
     */
    private static final long MAX_SAMPLE_INTERVAL_TICKS = 4L;

    private double clientLerpX;
    private double clientLerpY;
    private double clientLerpZ;
    private float clientLerpYRot;
    private float clientLerpXRot;
    private int clientLerpSteps;

    private double clientPredictX;
    private double clientPredictY;
    private double clientPredictZ;
    private double clientSampleX;
    private double clientSampleY;
    private double clientSampleZ;
    private long clientSampleTick;
    private boolean clientHasSample;

    private VehicleSound soundWhistle;
    private VehicleSound soundIncoming;

    public RVP_BombEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public RVP_BombEntity(EntityType<? extends Projectile> type, Level level, ResourceLocation weaponId) {
        super(type, level, weaponId);
    }

    public RVP_BombEntity(PlayMessages.SpawnEntity msg, Level level) {
        super(RVP_Entities.RVP_BOMB.get(), level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_()) {
            tickClientLerp();
            tickSound();
        }
    }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        // The server side keeps the inherited behaviour, and the prediction below only runs on the
        // client.
        if (!m_9236_().m_5776_()) {
            super.m_6453_(x, y, z, yaw, pitch, steps, teleport);
            return;
        }

        // Aim slightly ahead of the server position using the estimated per-tick velocity
        updateClientPredict(x, y, z, teleport);
        // For example, a server x of 100 with an estimated 0.5 per tick gives a target x of 101.
        clientLerpX = x + clientPredictX * CLIENT_PREDICT_TICKS;
        clientLerpY = y + clientPredictY * CLIENT_PREDICT_TICKS;
        clientLerpZ = z + clientPredictZ * CLIENT_PREDICT_TICKS;
        clientLerpYRot = yaw;
        clientLerpXRot = pitch;
        // The steps argument is ignored, and smoothing always uses the fixed count.
        clientLerpSteps = CLIENT_LERP_STEPS;
    }

    private void updateClientPredict(double x, double y, double z, boolean teleport) {
        // Velocity is measured against the level's tick counter, not against how many updates
        // arrived.
        long now = m_9236_().m_46467_();
        // A teleport drops the sample, so the next update only records a baseline and prediction
        // stays zero until a later update.
        if (teleport) {
            clientHasSample = false;
            clientPredictX = 0D;
            clientPredictY = 0D;
            clientPredictZ = 0D;
        } else if (clientHasSample) {
            long elapsed = now - clientSampleTick;
            // For example, a sample at x=10 on tick 100 and an update at x=13 on tick 102 give 1.5
            // per tick. An elapsed value of 0, meaning two updates in one tick, keeps the old
            // sample and the old velocity.
            if (elapsed >= 1L && elapsed <= MAX_SAMPLE_INTERVAL_TICKS) {
                clientPredictX = (x - clientSampleX) / elapsed;
                clientPredictY = (y - clientSampleY) / elapsed;
                clientPredictZ = (z - clientSampleZ) / elapsed;
                clientSampleX = x;
                clientSampleY = y;
                clientSampleZ = z;
                clientSampleTick = now;
            } else if (elapsed > MAX_SAMPLE_INTERVAL_TICKS) {
                clientPredictX = 0D;
                clientPredictY = 0D;
                clientPredictZ = 0D;
                clientSampleX = x;
                clientSampleY = y;
                clientSampleZ = z;
                clientSampleTick = now;
            }
        } else {
            clientHasSample = true;
            clientSampleX = x;
            clientSampleY = y;
            clientSampleZ = z;
            clientSampleTick = now;
        }

        double speedSq = clientPredictX * clientPredictX + clientPredictY * clientPredictY + clientPredictZ * clientPredictZ;
        // The speeds are compared squared to avoid a square root; the limit is 32 squared, which
        // is 1024.
        if (speedSq > MAX_PREDICT_SPEED * MAX_PREDICT_SPEED) {
            clientPredictX = 0D;
            clientPredictY = 0D;
            clientPredictZ = 0D;
        }
    }

    private void tickClientLerp() {
        // Zero steps means there is no pending target, so the position is left as it is.
        if (clientLerpSteps <= 0) {
            return;
        }

        double nextX = m_20185_() + (clientLerpX - m_20185_()) / clientLerpSteps;
        double nextY = m_20186_() + (clientLerpY - m_20186_()) / clientLerpSteps;
        double nextZ = m_20189_() + (clientLerpZ - m_20189_()) / clientLerpSteps;
        // The yaw difference is wrapped so the turn takes the short way: 350 to 10 degrees moves
        // +20, not -340. Pitch is not wrapped.
        float nextYRot = m_146908_() + Mth.m_14177_(clientLerpYRot - m_146908_()) / clientLerpSteps;
        float nextXRot = m_146909_() + (clientLerpXRot - m_146909_()) / clientLerpSteps;
        // The count is decremented after the divisions, so the last step divides by 1 and lands
        // exactly on the target.
        clientLerpSteps--;
        m_6034_(nextX, nextY, nextZ);
        m_19915_(nextYRot, nextXRot);
    }

    @OnlyIn(Dist.CLIENT)
    public void tickSound() {
        // Once the bomb is on the ground, both sounds are stopped but stay non-null, so the null
        // checks below never create them again.
        if (this.m_20096_()) {
            if (soundWhistle != null) {
                soundWhistle.stop();
            }
            if (soundIncoming != null) {
                soundIncoming.stop();
            }
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) return;

        double distance = player.m_20270_(this);
        // The incoming cue is only for a nearby player who is not riding an AbstractVehicle. Each
        // sound is created at most once per entity.
        if (soundIncoming == null && distance < 8 && !(player.m_20202_() instanceof AbstractVehicle)) {
            soundIncoming = new VehicleSound(RVP_Sounds.BOMBS_INCOMING.get(), 1.0f, 2.0f, 1.0f, false, 50, true, true, this.m_19879_());
            soundIncoming.play();
        }
        if (soundWhistle == null && distance < 32) {
            soundWhistle = new VehicleSound(RVP_Sounds.BOMB_WHISTLE.get(), 1.0f, 2.0f, 1.0f, false, 50, true, true, this.m_19879_());
            soundWhistle.play();
        }
    }

    @Override
    protected void tickMotion() {
        // Only when the data exists, there is no propulsion and the configured gravity is exactly
        // zero is PhysicsEngine.G subtracted from the vertical velocity before the base motion
        // runs.
        if (rvpData != null && !rvpData.usesPropulsion() && rvpData.getGravity() == 0.0f) {
            this.m_20256_(this.m_20184_().m_82520_(0D, -PhysicsEngine.G, 0D));
        }
        super.tickMotion();
    }
}
