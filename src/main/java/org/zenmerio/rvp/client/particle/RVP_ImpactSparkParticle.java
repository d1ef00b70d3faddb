/*
 * Creates short-lived glowing sparks that fly out from an impact in a random direction within a
 * cone, then slow, fall, fade and shrink. Both the public spawn helper and the Provider record go
 * through create. create turns the axis, spread, speed, size, lifetime and colour in
 * RVP_ImpactSparkOptions into a starting velocity. Each tick applies drag before gravity, moves
 * the spark, and derives alpha and size from the fraction of life left. All sparks share one
 * static render type that draws the flare texture with additive blending.
 */
package org.zenmerio.rvp.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.all.RVP_ImpactSparkOptions;

@OnlyIn(Dist.CLIENT)
public final class RVP_ImpactSparkParticle extends SingleQuadParticle {

    public static final double DRAG = 0.78D;
    public static final double GRAVITY_PER_TICK = 0.02D;
    public static final double MAX_CONE_HALF_ANGLE = 55.0D;

    /**
     * The quad shrinks once less than 60% of life remains. startQuadSize keeps the original size
     * for that ratio, because f_107663_ is overwritten every tick.
     */
    private static final double SHRINK_START_RATIO = 0.6D;
    private final float startQuadSize;

    private RVP_ImpactSparkParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz,
            float quadSize, int lifetime, float r, float g, float b) {
        super(level, x, y, z);
        this.f_107225_ = lifetime;
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
        this.f_107663_ = quadSize;
        this.startQuadSize = quadSize;
        this.f_107230_ = 1.0F;
        this.f_107219_ = false;
        this.m_107250_(quadSize, quadSize);
        this.m_107264_(x, y, z);
    }

    public static void spawn(ParticleEngine engine, ClientLevel level, double x, double y, double z,
            RVP_ImpactSparkOptions options) {
        // Any null argument makes spawn a no-op, and no particle is created.
        if (engine == null || level == null || options == null) {
            return;
        }
        engine.m_107344_(create(level, x, y, z, options));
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

        // Drag is applied before gravity. A spark starting at rest reaches -0.02 after one tick
        // and -0.0356 after two, approaching -0.02 / 0.22 ≈ -0.091 per tick.
        this.f_107215_ *= DRAG;
        this.f_107216_ *= DRAG;
        this.f_107217_ *= DRAG;
        this.f_107216_ -= GRAVITY_PER_TICK;

        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);

        // With lifetime 20 at tick 14, lifeRemain is 0.3. Alpha becomes 0.3 and the quad is 0.3 /
        // 0.6 = half of startQuadSize. Until 40% of life has passed, the size is untouched.
        float lifeRemain = 1.0F - (float) this.f_107224_ / (float) this.f_107225_;
        this.f_107230_ = lifeRemain;
        this.f_107663_ = lifeRemain < SHRINK_START_RATIO
                ? this.startQuadSize * (lifeRemain / (float) SHRINK_START_RATIO)
                : this.startQuadSize;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return RENDER_TYPE;
    }

    @Override
    public int m_6355_(float partialTick) {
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

    /**
     * This single render type is shared by every spark, and the name returned by toString
     * identifies it.
     */
    private static final ParticleRenderType RENDER_TYPE = new ParticleRenderType() {
        @Override
        public void m_6505_(BufferBuilder buffer, TextureManager textureManager) {
            // Depth writes are off, so overlapping sparks do not hide each other. SRC_ALPHA with
            // ONE adds each spark's colour scaled by its alpha, so the falling alpha dims it out.
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, RVP_MOD.modLocation("textures/nuclear/flare.png"));
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
            tesselator.m_85914_();
        }

        @Override
        public String toString() {
            return "RVP_IMPACT_SPARK";
        }
    };

    @OnlyIn(Dist.CLIENT)
    public static record Provider() implements ParticleProvider<RVP_ImpactSparkOptions> {
        @Override
        public Particle m_6966_(RVP_ImpactSparkOptions options, ClientLevel level, double x, double y,
                double z, double dx, double dy, double dz) {
            return create(level, x, y, z, options);
        }
    }

    // Picks a random direction inside a cone around the option's axis, scaled by a random speed factor.
    private static Particle create(ClientLevel level, double x, double y, double z, RVP_ImpactSparkOptions options) {
        Vec3 axis = new Vec3(options.dirX(), options.dirY(), options.dirZ());
        // The helper vector is world up unless the axis y component is 0.9 or more in size; then
        // the x axis is used. This keeps the cross product below from collapsing toward zero.
        Vec3 arbitrary = Math.abs(axis.f_82480_) < 0.9D ? new Vec3(0D, 1D, 0D) : new Vec3(1D, 0D, 0D);
        Vec3 u = axis.m_82537_(arbitrary).m_82541_();
        // u and v are unit vectors perpendicular to the axis, and together they span the disc that
        // the tilt offset is drawn from.
        Vec3 v = axis.m_82537_(u).m_82541_();

        // For a unit-length axis at spread 1, the half-angle is 55 degrees and tan gives a disc
        // radius of about 1.43. Spread 0.5 gives 27.5 degrees and a radius of about 0.52.
        double maxTilt = Math.toRadians(MAX_CONE_HALF_ANGLE) * options.spread();
        double tilt = Math.tan(maxTilt);

        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        // Taking the square root of the random value spreads points evenly over the disc's area
        // instead of crowding them near the centre.
        double radius = tilt * Math.sqrt(level.f_46441_.m_188500_());

        Vec3 offset = u.m_82490_(Math.cos(angle) * radius).m_82549_(v.m_82490_(Math.sin(angle) * radius));
        // Speed is scaled by a factor between 0.35 and 1.0, so with speed 0.5 the spark leaves at
        // 0.175 to 0.5.
        double speedVariation = 0.35D + 0.65D * level.f_46441_.m_188500_();
        Vec3 velocity = axis.m_82549_(offset).m_82541_().m_82490_(options.speed() * speedVariation);

    return new RVP_ImpactSparkParticle(
        level,
        x,
        y,
        z,
        velocity.f_82479_,
        velocity.f_82480_,
        velocity.f_82481_,
        options.size(),
        options.lifetime(),
        options.r(),
        options.g(),
        options.b());
    }

}
