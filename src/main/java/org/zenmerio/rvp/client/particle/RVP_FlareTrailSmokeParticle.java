/*
 * Spawns a grey smoke puff for a flare trail that drifts, rises, grows and fades over its life.
 * The static factory `of` builds it. The constructor draws every random trait once from the
 * level's RandomSource and registers the particle with RVP_ThermalParticleChannel. Each tick then
 * recomputes size and alpha from the age over f_107225_, through growthFactor and fadeFactor,
 * while drag and a small updraft move the puff.
 */
package org.zenmerio.rvp.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class RVP_FlareTrailSmokeParticle extends SingleQuadParticle {
    private static final int MIN_LIFETIME = 44;
    private static final int MAX_LIFETIME = 74;
    private static final float MIN_SIZE = 0.55F;
    private static final float MAX_SIZE = 0.85F;
    private static final float MIN_ALPHA = 0.32F;
    private static final float MAX_ALPHA = 0.52F;
    private static final float MIN_GREY = 0.62F;
    private static final float MAX_GREY = 0.80F;
    private static final double SPAWN_JITTER = 0.012D;
    private static final double HORIZONTAL_DRAG = 0.9D;
    private static final double VERTICAL_DRAG = 0.94D;
    private static final double UPDRAFT = 0.006D;
    private static final float START_GROWTH = 0.80F;
    private static final float GROWTH_SPAN = 1.05F;
    private static final float FADE_START_PROGRESS = 0.55F;

    private final int textureIndex;
    private final float initialQuadSize;
    private final float initialAlpha;
    private final float rollSpeed;

    private RVP_FlareTrailSmokeParticle(ClientLevel level, double x, double y, double z, float size) {
        super(level, x, y, z);

        RandomSource random = level.f_46441_;
        this.textureIndex = RVP_WreckCookoffParticleTextures.randomIndex(random);

        // A NaN or infinite size falls back to 1.0. Any other size goes through Mth.m_14036_ with
        // bounds 0.25 and 3.0 and then scales a random base size of 0.55 to 0.85.
        float safeSize = Float.isFinite(size) ? Mth.m_14036_(size, 0.25F, 3.0F) : 1.0F;
        this.initialQuadSize = Mth.m_14179_(random.m_188501_(), MIN_SIZE, MAX_SIZE) * safeSize;
        this.initialAlpha = Mth.m_14179_(random.m_188501_(), MIN_ALPHA, MAX_ALPHA);

        // The bound is 74 - 44 + 1 = 31, so the upper value of 74 can still be drawn.
        this.f_107225_ = MIN_LIFETIME + random.m_188503_(MAX_LIFETIME - MIN_LIFETIME + 1);
        // Starting at 0.8 times the base matches growthFactor(0), so the first tick does not jump
        // in size.
        this.f_107663_ = this.initialQuadSize * START_GROWTH;
        this.f_107230_ = this.initialAlpha;

        // Each axis gets a nudge between -0.006 and +0.006, from (r - 0.5) * 0.012.
        this.f_107215_ = (random.m_188500_() - 0.5D) * SPAWN_JITTER;
        this.f_107216_ = (random.m_188500_() - 0.5D) * SPAWN_JITTER;
        this.f_107217_ = (random.m_188500_() - 0.5D) * SPAWN_JITTER;

        // One grey value shared by all three channels keeps the smoke uncoloured.
        float grey = Mth.m_14179_(random.m_188501_(), MIN_GREY, MAX_GREY);
        this.f_107227_ = grey;
        this.f_107228_ = grey;
        this.f_107229_ = grey;

        this.f_107231_ = random.m_188501_() * (float) (Math.PI * 2.0D);
        // f_107204_ starts equal to the random angle because each tick copies f_107231_ into it
        // before adding rollSpeed. The rollSpeed drawn below lies within about ±0.015 per tick.
        this.f_107204_ = this.f_107231_;
        this.rollSpeed = (random.m_188501_() - 0.5F) * 0.03F;
        this.f_107219_ = false;
        RVP_ThermalParticleChannel.register(this);
    }

    public static RVP_FlareTrailSmokeParticle of(ClientLevel level, double x, double y, double z, float size) {
        return new RVP_FlareTrailSmokeParticle(level, x, y, z, size);
    }

    static int textureCount() {
        return RVP_WreckCookoffParticleTextures.count();
    }

    /**
     * Alpha stays full up to progress 0.55 and then falls linearly to 0 at progress 1. For
     * progress 0.775, (1 - 0.775) / 0.45 = 0.5.
     */
    static float fadeFactor(float progress) {
        float clamped = Mth.m_14036_(progress, 0.0F, 1.0F);
        if (clamped <= FADE_START_PROGRESS) {
            return 1.0F;
        }
        return Mth.m_14036_((1.0F - clamped) / (1.0F - FADE_START_PROGRESS), 0.0F, 1.0F);
    }

    /**
     * The scale runs linearly from 0.8 at progress 0 to 0.8 + 1.05 = 1.85 at progress 1, so the
     * puff ends at more than twice its first size.
     */
    static float growthFactor(float progress) {
        return START_GROWTH + GROWTH_SPAN * Mth.m_14036_(progress, 0.0F, 1.0F);
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.f_107204_ = this.f_107231_;
        this.f_107224_++;

        // Returning before the progress math keeps progress below 1 on every tick that reaches it.
        if (this.f_107224_ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        float progress = (float) this.f_107224_ / this.f_107225_;
        this.f_107663_ = this.initialQuadSize * growthFactor(progress);
        this.f_107230_ = this.initialAlpha * fadeFactor(progress);
        this.f_107231_ += this.rollSpeed;

        this.f_107215_ *= HORIZONTAL_DRAG;
        this.f_107217_ *= HORIZONTAL_DRAG;
        // Horizontal speed shrinks by 10% each tick. Vertical speed settles where v = 0.94v +
        // 0.006, which gives 0.1 upward per tick whatever the starting jitter.
        this.f_107216_ = this.f_107216_ * VERTICAL_DRAG + UPDRAFT;
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return RVP_WreckCookoffParticleTextures.renderType(this.textureIndex);
    }

    @Override
    public int m_6355_(float partialTick) {
        return 15728640;
    }

    /**
     * These four overrides return constant 0 or 1, so none of them depends on textureIndex; only
     * m_7556_ varies with it.
     */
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
