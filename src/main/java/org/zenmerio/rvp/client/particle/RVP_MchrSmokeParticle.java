/*
 * A client-only smoke quad whose motion, size, alpha and light all come from
 * RVP_DelayedMuzzleSmokeLogic, fed with the settings snapshot handed in at birth. The constructor
 * copies position, velocity, size, alpha and lifetime from the spawn record, and picks a random
 * sway phase, roll speed and start angle. It then calls update once so the first frame already has
 * the scaled size and alpha. Each tick saves the previous position and angle, advances the
 * counter, asks velocityStep for the new velocity, moves, rolls and reruns update. Light blends
 * full bright with the block and sky light at the puff.
 */
package org.zenmerio.rvp.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.zenmerio.rvp.client.visual.vehicle.RVP_DelayedMuzzleSmokeLogic;
import org.zenmerio.rvp.client.visual.vehicle.RVP_DelayedMuzzleSmokeSettings;

/**
 * The lingering white smoke a large gun leaves at its muzzle after firing. It keeps the delayed
 * muzzle smoke tuning it was born with: it drifts with the wind and updraft, swells and thins.
 */
@OnlyIn(Dist.CLIENT)
public final class RVP_MchrSmokeParticle extends SingleQuadParticle {
    private final ClientLevel level;
    /**
     * Kept for the whole life, so a later change to the tuning does not reach a puff already in
     * the air.
     */
    private final RVP_DelayedMuzzleSmokeSettings.Snapshot settings;
    /**
     * Birth size and alpha; update multiplies them by age-dependent factors and never overwrites
     * them.
     */
    private final float baseSize;
    private final float baseAlpha;
    /**
     * Random phase in [0, 2π) handed to velocityStep each tick, so puffs spawned together do not
     * sway in step.
     */
    private final double sway;
    /**
     * Radians added to the angle each tick; e.g. ROLL_SPEED 40 with a random draw of 0.75 gives
     * (0.75 * 2 - 1) * 40 / 20 = 1 degree, about 0.0175 radians.
     */
    private final float rollSpeed;
    private final int textureIndex;

    public RVP_MchrSmokeParticle(ClientLevel level, RVP_DelayedMuzzleSmokeLogic.Spawn spawn,
                                 RVP_DelayedMuzzleSmokeSettings.Snapshot settings) {
        super(level, spawn.position().f_82479_, spawn.position().f_82480_, spawn.position().f_82481_);
        this.level = level;
        this.settings = settings;
        this.baseSize = spawn.size();
        this.baseAlpha = spawn.alpha();
        // At least 1, so the age fractions in update never divide by zero; a spawn lifetime of 0
        // gives a one-tick puff.
        this.f_107225_ = Math.max(1, spawn.lifetime());
        this.f_107215_ = spawn.velocity().f_82479_;
        this.f_107216_ = spawn.velocity().f_82480_;
        this.f_107217_ = spawn.velocity().f_82481_;
        // One grey value for all three channels gives a neutral tint.
        float grey = (float) settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.GREY);
        this.f_107227_ = grey;
        this.f_107228_ = grey;
        this.f_107229_ = grey;
        this.sway = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        // Degrees per second, either way round, turned into radians per tick.
        this.rollSpeed = (float) Math.toRadians((level.f_46441_.m_188500_() * 2.0D - 1.0D)
                * settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.ROLL_SPEED) / 20.0D);
        this.f_107231_ = level.f_46441_.m_188501_() * (float) (Math.PI * 2.0D);
        this.f_107204_ = this.f_107231_;
        this.textureIndex = RVP_WreckCookoffParticleTextures.randomIndex(level.f_46441_);
        this.f_107219_ = false;
        // Runs once here so the first rendered frame already uses the age-0 multipliers rather
        // than the values the superclass set.
        update();
    }

    @Override
    public void m_5989_() {
        // The previous position is saved before the counter check, so the last frame still
        // interpolates from where the puff was.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.f_107204_ = this.f_107231_;
        // Pre-increment: with a lifetime of 1 the first tick reaches 1 >= 1 and ends the puff
        // without moving it.
        if (++this.f_107224_ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        // velocityStep gets the current velocity, position, world time, age and sway phase and
        // returns the whole new velocity, which replaces the old one rather than being added to
        // it.
        Vec3 velocity = RVP_DelayedMuzzleSmokeLogic.velocityStep(settings,
                new Vec3(this.f_107215_, this.f_107216_, this.f_107217_),
                new Vec3(this.f_107212_, this.f_107213_, this.f_107214_), level.m_46467_(), this.f_107224_, sway);
        this.f_107215_ = velocity.f_82479_;
        this.f_107216_ = velocity.f_82480_;
        this.f_107217_ = velocity.f_82481_;
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        // The angle was copied into f_107204_ at the top of the tick, so the roll interpolates
        // across the frame.
        this.f_107231_ += rollSpeed;
        update();
    }

    private void update() {
        // Size takes the age fraction, e.g. age 30 of 60 passes 0.5; alpha takes age and lifetime
        // separately.
        this.f_107663_ = baseSize * (float) RVP_DelayedMuzzleSmokeLogic.sizeMultiplier(settings, this.f_107224_ / (double) this.f_107225_);
        this.f_107230_ = baseAlpha * (float) RVP_DelayedMuzzleSmokeLogic.alphaMultiplier(settings, this.f_107224_, this.f_107225_);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return RVP_WreckCookoffParticleTextures.renderType(textureIndex);
    }

    @Override
    public int m_6355_(float partialTick) {
        // Blends full bright (15 in both the block and sky slots of the packing used by
        // environmentLight) with the light at the puff, by ENVIRONMENT_LIGHT_MIX.
        return RVP_DelayedMuzzleSmokeLogic.blendLight(0xF000F0,
                RVP_WreckSmokeParticle.environmentLight(level, this.f_107212_, this.f_107213_, this.f_107214_),
                settings.value(RVP_DelayedMuzzleSmokeSettings.Parameter.ENVIRONMENT_LIGHT_MIX));
    }

    @Override
    protected float m_5970_() {
        // These four bounds return 0 and 1, so the quad uses the whole 0 to 1 range of each
        // texture coordinate.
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
