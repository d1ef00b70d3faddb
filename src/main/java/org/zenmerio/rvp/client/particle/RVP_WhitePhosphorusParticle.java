/*
 * A client smoke quad with fixed behaviour and no tuning: a random lifetime of 60 to 100 ticks,
 * drag on all axes plus a small constant lift, size doubling over life, and alpha held at 0.9
 * through the first third, then falling to 0. While burning() is true it draws full bright; after
 * that it takes the local block and sky light. It registers with RVP_ThermalParticleChannel at
 * birth.
 */
package org.zenmerio.rvp.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Dense white smoke of burning phosphorus: it glows while the phosphorus burns (the first third
 * of its life), billows up and out, and thins away. Burning puffs are hot in the thermal view.
 */
@OnlyIn(Dist.CLIENT)
public final class RVP_WhitePhosphorusParticle extends SingleQuadParticle {
    private static final int MIN_LIFETIME = 60;
    private static final int MAX_LIFETIME = 100;
    private static final double DRAG = 0.92D;
    private static final double UPDRAFT = 0.004D;
    private static final float BURN_FRACTION = 0.33F;
    private final ClientLevel level;
    private final float initialSize;
    private final int textureIndex;

    public RVP_WhitePhosphorusParticle(ClientLevel level, double x, double y, double z, Vec3 velocity, float size) {
        super(level, x, y, z);
        this.level = level;
        // The random draw covers 0 to 40, so MAX_LIFETIME itself can be reached.
        this.f_107225_ = MIN_LIFETIME + level.f_46441_.m_188503_(MAX_LIFETIME - MIN_LIFETIME + 1);
        this.f_107215_ = velocity.f_82479_;
        this.f_107216_ = velocity.f_82480_;
        this.f_107217_ = velocity.f_82481_;
        // Non-finite or non-positive sizes fall back to 1, so NaN never reaches the size or its
        // growth.
        this.initialSize = Float.isFinite(size) && size > 0.0F ? size : 1.0F;
        this.f_107663_ = initialSize;
        this.f_107227_ = 1.0F;
        this.f_107228_ = 1.0F;
        this.f_107229_ = 1.0F;
        this.f_107230_ = 0.9F;
        this.textureIndex = RVP_WreckCookoffParticleTextures.randomIndex(level.f_46441_);
        this.f_107219_ = false;
        RVP_ThermalParticleChannel.register(this);
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        if (++this.f_107224_ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        float progress = this.f_107224_ / (float) this.f_107225_;
        this.f_107215_ *= DRAG;
        // Lift is added after drag, so vertical speed settles where v = 0.92 v + 0.004, at 0.05
        // blocks per tick upward.
        this.f_107216_ = this.f_107216_ * DRAG + UPDRAFT;
        this.f_107217_ *= DRAG;
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        // Doubles in size over its life and fades linearly after the burn.
        this.f_107663_ = initialSize * (1.0F + progress);
        // The two branches meet at the burn end, both giving 0.9 at progress 0.33; at 0.665 alpha
        // is 0.9 * 0.335 / 0.67 = 0.45, reaching 0 at the end.
        this.f_107230_ = progress <= BURN_FRACTION ? 0.9F : 0.9F * (1.0F - progress) / (1.0F - BURN_FRACTION);
    }

    boolean burning() {
        // Counts ticks rather than the rounded progress: with lifetime 90 it is true below 29.7,
        // that is for ages 0 to 29.
        return this.f_107224_ < this.f_107225_ * BURN_FRACTION;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return RVP_WreckCookoffParticleTextures.renderType(textureIndex);
    }

    @Override
    public int m_6355_(float partialTick) {
        return burning() ? 0xF000F0 : RVP_WreckSmokeParticle.environmentLight(level, this.f_107212_, this.f_107213_, this.f_107214_);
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
