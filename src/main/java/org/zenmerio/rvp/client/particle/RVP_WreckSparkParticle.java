/*
 * Simulates one additive spark particle whose behaviour is fixed when it is made: spawn takes a
 * settings snapshot, and the constructor uses the level's random source and that snapshot to
 * choose the spark kind, then its life, start velocity and size. Each tick blends the horizontal
 * speed toward the snapshot's wind, damps the vertical speed and subtracts gravity, moves, and
 * then lets bounce hold the spark at the heightmap top. After that, fade and colour follow the
 * share of life used. Every spark registers with RVP_ThermalParticleChannel and draws through one
 * shared render type that turns depth writes off for the batch and back on after it.
 */
package org.zenmerio.rvp.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.zenmerio.rvp.RVP_MOD;
import org.zenmerio.rvp.client.visual.cookoff.RVP_WreckCookoffDynamics;
import org.zenmerio.rvp.client.visual.cookoff.RVP_WreckCookoffSettings;

/**
 * A glowing spark or hot fragment from a hit or a burning wreck. It keeps the cook-off spark
 * tuning it was born with: its kind (small, medium, heavy) scales size, speed, life and drag; it
 * falls, follows the wind through drag, bounces off the ground a few times and cools as it ages.
 */
@OnlyIn(Dist.CLIENT)
public final class RVP_WreckSparkParticle extends SingleQuadParticle {
    /**
     * Kept so bounce can read the heightmap on every tick.
     */
    private final ClientLevel level;
    /**
     * Read on every tick and for every colour; spawn passes the snapshot taken when the spark is
     * thrown.
     */
    private final RVP_WreckCookoffSettings.Snapshot settings;
    private final RVP_WreckCookoffDynamics.SparkKind kind;
    /**
     * The size before fading. Each tick sets the quad size to this value times fade, so the
     * shrinking never compounds from tick to tick.
     */
    private final float startQuadSize;
    /**
     * Ground contacts handled so far; bounce compares it with SPARK_MAX_BOUNCES.
     */
    private int bounces;

    private RVP_WreckSparkParticle(ClientLevel level, double x, double y, double z, Vec3 direction,
                                   double speed, float size, RVP_WreckCookoffSettings.Snapshot settings) {
        super(level, x, y, z);
        this.level = level;
        this.settings = settings;
        // The kind is drawn first because the lifetime, speed and size below all scale with it.
        this.kind = RVP_WreckCookoffDynamics.sparkKind(level.f_46441_.m_188500_(), settings);
        this.f_107225_ = RVP_WreckCookoffDynamics.sparkLifetime(level.f_46441_.m_188500_(), kind, settings);
        // A direction below the 1.0E-12 threshold gives zero velocity instead of being scaled; any
        // other direction is scaled by speed times kind.speed.
        Vec3 velocity = direction.m_82556_() < 1.0E-12D ? Vec3.f_82478_ : direction.m_82541_().m_82490_(speed * kind.speed);
        this.f_107215_ = velocity.f_82479_;
        this.f_107216_ = velocity.f_82480_;
        this.f_107217_ = velocity.f_82481_;
        double variation = settings.value(RVP_WreckCookoffSettings.Parameter.SPARK_SIZE_VARIATION);
        // The random draw r becomes 2r - 1, so the size is size * kind.size * (1 + (2r - 1) *
        // variation). For example, size 0.1, kind.size 1, variation 0.25 and a draw of 0.8 give
        // 0.1 * (1 + 0.6 * 0.25) = 0.115.
        this.startQuadSize = (float) (size * kind.size * (1.0D + (level.f_46441_.m_188500_() * 2.0D - 1.0D) * variation));
        this.f_107663_ = startQuadSize;
        // Starts at 1.0; each tick then replaces it with the fade value.
        this.f_107230_ = 1.0F;
        this.f_107219_ = false;
        // Sets the colour for age 0, so the spark has its birth colour before its first tick.
        applyColor(0.0D);
        RVP_ThermalParticleChannel.register(this);
    }

    /** Throws one spark along (dx, dy, dz) at speed blocks per tick; size is its half-width. */
    public static void spawn(ParticleEngine engine, ClientLevel level, double x, double y, double z,
                             double dx, double dy, double dz, double speed, float size) {
        // A non-finite speed or size is dropped here because it would carry into the velocity and
        // quad size. The direction components are not checked.
        if (engine == null || level == null || !Double.isFinite(speed) || !Float.isFinite(size)) {
            return;
        }
        engine.m_107344_(new RVP_WreckSparkParticle(level, x, y, z, new Vec3(dx, dy, dz), speed, size,
                RVP_WreckCookoffSettings.snapshot()));
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // The counter is raised before the test, so a spark with a lifetime of 1 is removed on its
        // first tick without moving.
        if (++this.f_107224_ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        // Horizontal speed relaxes toward the visual wind; heavier kinds feel less drag.
        double horizontalDrag = Mth.m_14008_(settings.value(RVP_WreckCookoffSettings.Parameter.SPARK_HORIZONTAL_DRAG) * kind.drag, 0.0D, 1.0D);
        double windX = settings.value(RVP_WreckCookoffSettings.Parameter.WIND_X);
        double windZ = settings.value(RVP_WreckCookoffSettings.Parameter.WIND_Z);
        this.f_107215_ += (windX - this.f_107215_) * horizontalDrag;
        this.f_107217_ += (windZ - this.f_107217_) * horizontalDrag;
        // New vertical speed = v * (1 - clamped drag) - gravity. For example, v 0.2, drag 0.02 and
        // gravity 0.04 give 0.2 * 0.98 - 0.04 = 0.156.
        this.f_107216_ = this.f_107216_ * (1.0D - Mth.m_14008_(settings.value(RVP_WreckCookoffSettings.Parameter.SPARK_VERTICAL_DRAG) * kind.drag, 0.0D, 1.0D))
                - settings.value(RVP_WreckCookoffSettings.Parameter.SPARK_GRAVITY);
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        // Runs after the move, so it tests the position just reached.
        bounce();
        // The age is below the lifetime here, so progress stays under 1.
        float progress = (float) this.f_107224_ / this.f_107225_;
        float fade = (float) RVP_WreckCookoffDynamics.fade(progress, settings.value(RVP_WreckCookoffSettings.Parameter.SPARK_FADE_START));
        this.f_107230_ = fade;
        this.f_107663_ = startQuadSize * fade;
        applyColor(progress);
    }

    /** Below the ground top the spark is put back on it and bounces, until it has used its bounces. */
    private void bounce() {
        // Takes the MOTION_BLOCKING top of the column found by flooring x and z.
        double ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(this.f_107212_), Mth.m_14107_(this.f_107214_));
        // Acts only when the spark is below that top and is not rising; a spark still moving up
        // passes through.
        if (this.f_107213_ >= ground || this.f_107216_ > 0.0D) {
            return;
        }
        // Puts the spark back on the ground top before its speeds are changed.
        this.m_107264_(this.f_107212_, ground, this.f_107214_);
        double friction = 1.0D - settings.value(RVP_WreckCookoffSettings.Parameter.SPARK_GROUND_FRICTION);
        this.f_107215_ *= friction;
        this.f_107217_ *= friction;
        // The counter is incremented after the comparison. With a maximum of 2, the first two
        // contacts reflect the spark, for example -(-0.3) * 0.4 = 0.12 with restitution 0.4, and
        // every later contact sets the vertical speed to 0.
        this.f_107216_ = bounces++ < settings.integer(RVP_WreckCookoffSettings.Parameter.SPARK_MAX_BOUNCES)
                ? -this.f_107216_ * settings.value(RVP_WreckCookoffSettings.Parameter.SPARK_RESTITUTION)
                : 0.0D;
    }

    private void applyColor(double normalAge) {
        // Each channel is clamped to [0, 1] whatever sparkColor returns.
        Vec3 color = RVP_WreckCookoffDynamics.sparkColor(normalAge, settings);
        this.f_107227_ = (float) Mth.m_14008_(color.f_82479_, 0.0D, 1.0D);
        this.f_107228_ = (float) Mth.m_14008_(color.f_82480_, 0.0D, 1.0D);
        this.f_107229_ = (float) Mth.m_14008_(color.f_82481_, 0.0D, 1.0D);
    }

    /** Bounces used so far. */
    int bounces() {
        return bounces;
    }

    @Override
    public ParticleRenderType m_7556_() {
        // Every spark returns the same instance, so the engine draws all sparks together in one
        // batch.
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
     * The begin method sets the texture, additive blending and no depth writes, then starts a quad
     * buffer. The end method draws that buffer and then restores the state, so the two must always
     * pair.
     */
    private static final ParticleRenderType RENDER_TYPE = new ParticleRenderType() {
        @Override
        public void m_6505_(BufferBuilder buffer, TextureManager textureManager) {
            // Additive and without depth writes, so overlapping sparks brighten each other.
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, RVP_MOD.modLocation("textures/nuclear/flare.png"));
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
            // Draws before the state is restored, so the whole batch uses the additive state.
            tesselator.m_85914_();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
        }

        @Override
        public String toString() {
            return "RVP_WRECK_SPARK";
        }
    };
}
