/*
 * A client smoke puff that, unlike the near puff, reads RVP_WreckSmokeDebugSettings.LIVE on every
 * tick and every draw rather than a snapshot. The constructor stores the source height and birth
 * values, starts alpha at 0 and runs update once. Each tick replaces the velocity from
 * RVP_WreckSmokeLogic.velocityStep, passing the height above originY, then moves and rolls the
 * puff. Size is recomputed from that height, and alpha from age and the size factor. The texture
 * steps through FORMATION_TEXTURES by longFrame, and light blends full bright with
 * environmentLight, which the other particles in this package also call.
 */
package org.zenmerio.rvp.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.zenmerio.rvp.client.visual.RVP_WreckSmokeDebugSettings;
import org.zenmerio.rvp.client.visual.RVP_WreckSmokeLogic;
import org.zenmerio.rvp.client.visual.vehicle.RVP_DelayedMuzzleSmokeLogic;

/**
 * One puff of a wreck's long smoke column (a dark core or a lighter outer layer). Its flow,
 * swelling with height, formation and fading read the live wreck smoke tuning each tick, so a
 * change shows on smoke already in the air.
 */
@OnlyIn(Dist.CLIENT)
public final class RVP_WreckSmokeParticle extends SingleQuadParticle {
    /** Texture frames of the forming puff, sparse to full. */
    private static final int[] FORMATION_TEXTURES = {0, 1, 2};
    private final ClientLevel level;
    /**
     * The climb above this height drives both the swelling and the last velocityStep argument.
     */
    private final double originY;
    private final float baseSize;
    private final float baseAlpha;
    private final double seed;
    private final float rollSpeed;

    /**
     * originY is the height of the smoke source; size, alpha and grey are the puff's own, already
     * tuned at birth; rollSpeed is in radians per tick.
     */
    public RVP_WreckSmokeParticle(ClientLevel level, double x, double y, double z, Vec3 velocity, double originY,
                                  float size, float alpha, float grey, int lifetime, float rollSpeed) {
        super(level, x, y, z);
        this.level = level;
        this.originY = originY;
        this.baseSize = size;
        this.baseAlpha = alpha;
        // At least 1, so the age fraction used for alpha never divides by zero.
        this.f_107225_ = Math.max(1, lifetime);
        this.f_107215_ = velocity.f_82479_;
        this.f_107216_ = velocity.f_82480_;
        this.f_107217_ = velocity.f_82481_;
        // A faint cold tint, as the textures' own smoke has.
        this.f_107227_ = grey;
        this.f_107228_ = grey;
        this.f_107229_ = Math.min(1.0F, grey * 1.04F);
        this.seed = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        this.rollSpeed = rollSpeed;
        this.f_107231_ = level.f_46441_.m_188501_() * (float) (Math.PI * 2.0D);
        this.f_107204_ = this.f_107231_;
        this.f_107219_ = false;
        this.f_107663_ = size;
        this.f_107230_ = 0.0F;
        // Runs at birth with the live tuning, so the size and alpha set just above are replaced
        // before the first frame.
        update(RVP_WreckSmokeDebugSettings.LIVE);
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.f_107204_ = this.f_107231_;
        if (++this.f_107224_ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        // Read once and passed to both velocityStep and update, so one tick uses a single tuning
        // object.
        RVP_WreckSmokeDebugSettings.Values values = RVP_WreckSmokeDebugSettings.LIVE;
        // false selects the long-column branch; the final argument is the current height above the
        // source, e.g. 3.5 for a puff at y 67.5 over an originY of 64.
        Vec3 velocity = RVP_WreckSmokeLogic.velocityStep(values, false,
                new Vec3(this.f_107215_, this.f_107216_, this.f_107217_),
                new Vec3(this.f_107212_, this.f_107213_, this.f_107214_),
                level.m_46467_(), this.f_107224_, seed, this.f_107213_ - originY);
        this.f_107215_ = velocity.f_82479_;
        this.f_107216_ = velocity.f_82480_;
        this.f_107217_ = velocity.f_82481_;
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        this.f_107231_ += rollSpeed;
        update(values);
    }

    /** Swells with height above the source, forms, then fades. */
    private void update(RVP_WreckSmokeDebugSettings.Values values) {
        // Below the source the height counts as 0, so the factor is never under 1; e.g. SIZE_GAIN
        // 0.2 at 5 blocks up gives 2, doubling the size.
        float sizeMultiplier = 1.0F + (float) (Math.max(0.0D, this.f_107213_ - originY)
                * values.value(RVP_WreckSmokeDebugSettings.Parameter.SIZE_GAIN));
        this.f_107663_ = baseSize * sizeMultiplier;
        this.f_107230_ = baseAlpha * RVP_WreckSmokeLogic.alphaMultiplier(values, false, this.f_107224_, this.f_107225_, sizeMultiplier);
    }

    @Override
    public ParticleRenderType m_7556_() {
        // FORMATION_TICKS is read from the live settings on each call, so a change applies to
        // puffs already in the air.
        int frame = RVP_WreckSmokeLogic.longFrame(this.f_107224_,
                RVP_WreckSmokeDebugSettings.LIVE.integer(RVP_WreckSmokeDebugSettings.Parameter.FORMATION_TICKS));
        // Indexed as 2 - frame, so frame 2 picks texture 0 and frame 0 picks texture 2; longFrame
        // has to return 0 to 2 or the lookup throws.
        return RVP_WreckCookoffParticleTextures.renderType(FORMATION_TEXTURES[2 - frame]);
    }

    @Override
    public int m_6355_(float partialTick) {
        int environment = environmentLight(level, this.f_107212_, this.f_107213_, this.f_107214_);
        // Full bright is 15 in both slots of this packing; LONG_ENVIRONMENT_LIGHT_MIX sets its
        // blend with the local light.
        return RVP_DelayedMuzzleSmokeLogic.blendLight(0xF000F0, environment,
                RVP_WreckSmokeDebugSettings.LIVE.value(RVP_WreckSmokeDebugSettings.Parameter.LONG_ENVIRONMENT_LIGHT_MIX));
    }

    /** Block and sky light at the point, packed as the light texture reads them. */
    static int environmentLight(ClientLevel level, double x, double y, double z) {
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        // Block light goes in bits 4 and up, sky light in bits 20 and up; e.g. block 7 and sky 15
        // pack to 0x70 | 0xF00000 = 0xF00070.
        return level.m_45517_(LightLayer.BLOCK, pos) << 4 | level.m_45517_(LightLayer.SKY, pos) << 20;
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
