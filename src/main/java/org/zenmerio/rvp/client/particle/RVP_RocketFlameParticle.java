/*
 * A client flame quad with two modes, chosen by whether settings is null. The public constructor
 * builds a wreck-vent flame: each tick RVP_WreckCookoffDynamics adds an acceleration, and update
 * takes colour and fade from the flame's age and its progress along the vent axis, widening it
 * between ROOF_CONE_BASE and ROOF_CONE_TIP. The private constructor, reached through trail, builds
 * a motor trail flame with no settings. That flame loses velocity by TRAIL_DRAG each tick, holds
 * full alpha for holdTicks, then fades on a smoothstep curve while its colour shifts and its size
 * grows. Both kinds register with RVP_ThermalParticleChannel and always return full-bright light.
 */
package org.zenmerio.rvp.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.zenmerio.rvp.client.visual.cookoff.RVP_WreckCookoffDynamics;
import org.zenmerio.rvp.client.visual.cookoff.RVP_WreckCookoffSettings;

/**
 * A tongue of jet flame. Vented by a burning wreck it keeps the cook-off tuning it was born with:
 * buoyancy and wind bend it, its colour runs root to tip along the jet, and it fades with age and,
 * with a natural tail, past the jet's height. Left behind a rocket motor (no cook-off tuning) it
 * holds its glow, then cools from yellow to orange and fades over its fade time.
 */
@OnlyIn(Dist.CLIENT)
public final class RVP_RocketFlameParticle extends SingleQuadParticle {
    /** Drag on a motor trail flame per tick. */
    static final double TRAIL_DRAG = 0.9D;
    private final ClientLevel level;
    /**
     * Null marks a motor trail flame; both m_5989_ and update branch on it.
     */
    private final RVP_WreckCookoffSettings.Snapshot settings;
    private final Vec3 origin;
    /**
     * Always unit length, so the dot product in tipProgress is a distance along the axis.
     */
    private final Vec3 direction;
    private final Vec3 baseColor;
    private final float baseSize;
    private final float baseAlpha;
    /**
     * Clamped to at least 0.1 in the wreck constructor and fixed at 1 for trails, so tipProgress
     * never divides by zero.
     */
    private final double height;
    private final int textureIndex;
    /** Ticks a motor trail flame stays at full strength; unused for wreck flames. */
    private final int holdTicks;

    /**
     * origin and direction are the vent's centre and outward axis; height is how far along it the
     * jet reaches now; baseColor is the flame's own orange before the gradient.
     */
    public RVP_RocketFlameParticle(ClientLevel level, Vec3 origin, Vec3 direction, Vec3 position, Vec3 velocity,
                                   float size, float alpha, int lifetime, double height, Vec3 baseColor,
                                   RVP_WreckCookoffSettings.Snapshot settings) {
        super(level, position.f_82479_, position.f_82480_, position.f_82481_);
        this.level = level;
        this.settings = settings;
        this.origin = origin;
        // A near-zero axis falls back to straight up instead of normalising a zero vector.
        this.direction = direction.m_82556_() < 1.0E-10D ? new Vec3(0.0D, 1.0D, 0.0D) : direction.m_82541_();
        this.baseColor = baseColor;
        this.baseSize = size;
        this.baseAlpha = alpha;
        this.height = Math.max(0.1D, height);
        this.f_107225_ = Math.max(1, lifetime);
        this.f_107215_ = velocity.f_82479_;
        this.f_107216_ = velocity.f_82480_;
        this.f_107217_ = velocity.f_82481_;
        this.textureIndex = RVP_WreckCookoffParticleTextures.randomIndex(level.f_46441_);
        this.holdTicks = 0;
        this.f_107219_ = false;
        update();
        // Registered at birth so the thermal pass can draw it; the channel holds it weakly, so no
        // unregister is needed.
        RVP_ThermalParticleChannel.register(this);
    }

    private RVP_RocketFlameParticle(ClientLevel level, Vec3 position, Vec3 velocity, float size, int holdTicks, int lifetime) {
        super(level, position.f_82479_, position.f_82480_, position.f_82481_);
        this.level = level;
        this.settings = null;
        this.origin = position;
        // The axis points opposite the starting velocity, with up as the fallback when the
        // velocity is near zero.
        this.direction = velocity.m_82556_() < 1.0E-10D ? new Vec3(0.0D, 1.0D, 0.0D) : velocity.m_82541_().m_82490_(-1.0D);
        // Fixed warm colour; the trail branch of update writes the colour channels from constants,
        // so baseColor is only read for wreck flames.
        this.baseColor = new Vec3(1.0D, 0.85D, 0.45D);
        this.baseSize = size;
        this.baseAlpha = 1.0F;
        // Height 1 keeps tipProgress defined, though the trail branch never calls it.
        this.height = 1.0D;
        this.f_107225_ = Math.max(1, lifetime);
        this.holdTicks = holdTicks;
        this.f_107215_ = velocity.f_82479_;
        this.f_107216_ = velocity.f_82480_;
        this.f_107217_ = velocity.f_82481_;
        this.textureIndex = RVP_WreckCookoffParticleTextures.randomIndex(level.f_46441_);
        this.f_107219_ = false;
        update();
        RVP_ThermalParticleChannel.register(this);
    }

    /**
     * A flame left behind a rocket motor. It lives its hold (at least holdMinTicks) plus its fade
     * and up to fadeRandomTicks more; it stays at full strength for alphaHoldRatio of that span (at
     * most the hold), then fades out smoothly.
     */
    public static RVP_RocketFlameParticle trail(ClientLevel level, Vec3 position, Vec3 velocity, float scale,
                                                int holdTicks, int holdMinTicks, int fadeTicks, int fadeRandomTicks,
                                                float alphaHoldRatio) {
        // Negative inputs count as 0; the hold is the larger of holdTicks and holdMinTicks.
        int hold = Math.max(Math.max(0, holdTicks), Math.max(0, holdMinTicks));
        // Example: hold 10 and fadeTicks 20 with no random extra give a span of 30; the span is
        // never below 1.
        int span = Math.max(1, hold + Math.max(0, fadeTicks)
                + (fadeRandomTicks > 0 ? level.f_46441_.m_188503_(fadeRandomTicks + 1) : 0));
        // With ratio 0.5 and span 30, round(15) = 15 is capped by hold 10, so full strength lasts
        // 10 ticks. A ratio of 1 or more keeps the whole hold, even 0; below that, at least 1
        // tick.
        int full = alphaHoldRatio >= 1.0F ? hold : Math.max(1, Math.min(hold, Math.round(span * Math.max(0.0F, alphaHoldRatio))));
        // Size is half the scale, with the scale floored at 0.01.
        return new RVP_RocketFlameParticle(level, position, velocity, Math.max(0.01F, scale) * 0.5F, full, span);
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
        // Trail flames skip the cook-off dynamics entirely and only coast under drag.
        if (settings == null) {
            // A motor trail flame slows in the air and cools.
            this.f_107215_ *= TRAIL_DRAG;
            this.f_107216_ *= TRAIL_DRAG;
            this.f_107217_ *= TRAIL_DRAG;
            this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
            update();
            return;
        }
        // Wreck flames add the returned acceleration to their velocity, unlike the smoke
        // particles, whose step replaces it; tipProgress supplies where along the jet the flame
        // now is.
        Vec3 acceleration = RVP_WreckCookoffDynamics.flameAcceleration(
                new Vec3(this.f_107212_, this.f_107213_, this.f_107214_), direction,
                tipProgress(), level.m_46467_(), settings);
        this.f_107215_ += acceleration.f_82479_;
        this.f_107216_ += acceleration.f_82480_;
        this.f_107217_ += acceleration.f_82481_;
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        update();
    }

    /** How far along the jet the flame is, 0 at the vent and 1 at the jet's height. */
    double tipProgress() {
        Vec3 offset = new Vec3(this.f_107212_ - origin.f_82479_, this.f_107213_ - origin.f_82480_, this.f_107214_ - origin.f_82481_);
        // A dot product with the unit axis gives the signed distance along the jet, e.g. 0.6
        // blocks along a height of 1.2 is 0.5. It can fall below 0 or exceed 1, and is passed
        // unclamped to flameColor and flameFade.
        return offset.m_82526_(direction) / height;
    }

    private void update() {
        if (settings == null) {
            float progress = this.f_107224_ / (float) this.f_107225_;
            // Fade stays 0 through holdTicks, then rises linearly to 1 by the end; e.g. hold 10,
            // lifetime 30, age 20 gives 10 / 20 = 0.5.
            float fade = this.f_107224_ <= holdTicks ? 0.0F
                    : Mth.m_14036_((this.f_107224_ - holdTicks) / (float) Math.max(1, this.f_107225_ - holdTicks), 0.0F, 1.0F);
            // Smoothstep of the fade: 0.5 gives 1 - 0.25 * 2 = 0.5 alpha, easing in and out at
            // both ends.
            this.f_107230_ = 1.0F - fade * fade * (3.0F - 2.0F * fade);
            this.f_107227_ = 1.0F;
            // Green falls from 0.85 to 0.4 and blue from 0.45 to 0.05 over life, taking the flame
            // from yellow toward orange, while the size doubles.
            this.f_107228_ = 0.85F - 0.45F * progress;
            this.f_107229_ = 0.45F - 0.4F * progress;
            this.f_107663_ = baseSize * (1.0F + progress);
            return;
        }
        double normalAge = this.f_107224_ / (double) this.f_107225_;
        double tip = tipProgress();
        Vec3 color = RVP_WreckCookoffDynamics.flameColor(tip, normalAge, baseColor, settings);
        // Each channel is clamped to 0 to 1 whatever flameColor returns.
        this.f_107227_ = (float) Mth.m_14008_(color.f_82479_, 0.0D, 1.0D);
        this.f_107228_ = (float) Mth.m_14008_(color.f_82480_, 0.0D, 1.0D);
        this.f_107229_ = (float) Mth.m_14008_(color.f_82481_, 0.0D, 1.0D);
        this.f_107230_ = baseAlpha * (float) RVP_WreckCookoffDynamics.flameFade(normalAge, tip, settings);
        // The jet widens from the root radius to the tip radius along its length.
        double cone = Mth.m_14139_(Mth.m_14008_(tip, 0.0D, 1.0D),
                settings.value(RVP_WreckCookoffSettings.Parameter.ROOF_CONE_BASE),
                settings.value(RVP_WreckCookoffSettings.Parameter.ROOF_CONE_TIP));
        // Example: a cone value of 0.3 gives 0.8 times the base size; a cone value of 0 still
        // leaves half.
        this.f_107663_ = baseSize * (float) (0.5D + cone);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return RVP_WreckCookoffParticleTextures.renderType(textureIndex);
    }

    @Override
    public int m_6355_(float partialTick) {
        // Always full bright, unlike the smoke particles, which blend in the local light.
        return 0xF000F0;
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
