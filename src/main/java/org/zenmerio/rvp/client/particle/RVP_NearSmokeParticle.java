/*
 * A short-lived client smoke puff driven by RVP_WreckSmokeLogic, with the near flag set and a
 * settings snapshot given at birth. The caller supplies size, alpha, grey, lifetime and roll
 * speed. The constructor adds a random seed and start angle and runs update once. Each tick asks
 * velocityStep for a new velocity, moves and rolls, then takes size from nearSizeMultiplier and
 * alpha from alphaMultiplier, which also receives that size factor. The render type is picked on
 * every call from nearFrame, so the texture changes as the puff ages, and light blends full bright
 * with the local light by NEAR_ENVIRONMENT_LIGHT_MIX.
 */
package org.zenmerio.rvp.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.zenmerio.rvp.client.visual.RVP_WreckSmokeDebugSettings;
import org.zenmerio.rvp.client.visual.RVP_WreckSmokeLogic;
import org.zenmerio.rvp.client.visual.vehicle.RVP_DelayedMuzzleSmokeLogic;

/**
 * A short puff of smoke close to a wreck's engine. Unlike the long column it keeps the tuning it
 * was born with, swells from a smaller start and plays through the 16 smoke frames over its life.
 */
@OnlyIn(Dist.CLIENT)
public final class RVP_NearSmokeParticle extends SingleQuadParticle {
    private final ClientLevel level;
    /**
     * A snapshot, so the tuning stays as it was at birth for the puff's whole life.
     */
    private final RVP_WreckSmokeDebugSettings.Snapshot values;
    private final float baseSize;
    private final float baseAlpha;
    /**
     * Random phase in [0, 2π) passed to velocityStep, so puffs spawned together drift apart.
     */
    private final double seed;
    private final float rollSpeed;

    public RVP_NearSmokeParticle(ClientLevel level, double x, double y, double z, Vec3 velocity,
                                 float size, float alpha, float grey, int lifetime, float rollSpeed,
                                 RVP_WreckSmokeDebugSettings.Snapshot values) {
        super(level, x, y, z);
        this.level = level;
        this.values = values;
        this.baseSize = size;
        this.baseAlpha = alpha;
        // At least 1, so the progress divisions in update and m_7556_ never divide by zero.
        this.f_107225_ = Math.max(1, lifetime);
        this.f_107215_ = velocity.f_82479_;
        this.f_107216_ = velocity.f_82480_;
        this.f_107217_ = velocity.f_82481_;
        this.f_107227_ = grey;
        this.f_107228_ = grey;
        // Blue is raised by 4% and capped at 1, e.g. grey 0.5 gives 0.52, a faint cold tint.
        this.f_107229_ = Math.min(1.0F, grey * 1.04F);
        this.seed = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        this.rollSpeed = rollSpeed;
        this.f_107231_ = level.f_46441_.m_188501_() * (float) (Math.PI * 2.0D);
        this.f_107204_ = this.f_107231_;
        this.f_107219_ = false;
        update();
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.f_107204_ = this.f_107231_;
        // Pre-increment: the puff ends on the tick its age reaches the lifetime, before any
        // movement that tick.
        if (++this.f_107224_ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        // true selects the near branch; the last argument is 0 rather than a height above a
        // source, unlike the long column, which passes y minus originY.
        Vec3 velocity = RVP_WreckSmokeLogic.velocityStep(values, true,
                new Vec3(this.f_107215_, this.f_107216_, this.f_107217_),
                new Vec3(this.f_107212_, this.f_107213_, this.f_107214_),
                level.m_46467_(), this.f_107224_, seed, 0.0D);
        this.f_107215_ = velocity.f_82479_;
        this.f_107216_ = velocity.f_82480_;
        this.f_107217_ = velocity.f_82481_;
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        this.f_107231_ += rollSpeed;
        update();
    }

    private void update() {
        // Float division: age 10 of 40 gives 0.25.
        float progress = this.f_107224_ / (float) this.f_107225_;
        float sizeMultiplier = RVP_WreckSmokeLogic.nearSizeMultiplier(values, progress);
        this.f_107663_ = baseSize * sizeMultiplier;
        // The size factor is passed on, so alpha can depend on how far the puff has swelled.
        this.f_107230_ = baseAlpha * RVP_WreckSmokeLogic.alphaMultiplier(values, true, this.f_107224_, this.f_107225_, sizeMultiplier);
    }

    @Override
    public ParticleRenderType m_7556_() {
        // nearFrame maps progress and NEAR_ANIMATION_RATE to a texture index; because this runs on
        // every call, the frame follows the puff's age.
        return RVP_WreckCookoffParticleTextures.renderType(RVP_WreckSmokeLogic.nearFrame(
                this.f_107224_ / (float) this.f_107225_,
                values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_ANIMATION_RATE)));
    }

    @Override
    public int m_6355_(float partialTick) {
        // Same full-bright blend as the muzzle smoke, but weighted by the near-smoke mix
        // parameter.
        return RVP_DelayedMuzzleSmokeLogic.blendLight(0xF000F0,
                RVP_WreckSmokeParticle.environmentLight(level, this.f_107212_, this.f_107213_, this.f_107214_),
                values.value(RVP_WreckSmokeDebugSettings.Parameter.NEAR_ENVIRONMENT_LIGHT_MIX));
    }

    @Override
    protected float m_5970_() {
        return 0.0F;
    }

    @Override
    protected float m_5952_() {
        return 1.0F;
    }

    @Override
    protected float m_5951_() {
        return 0.0F;
    }

    @Override
    protected float m_5950_() {
        return 1.0F;
    }
}
