/*
 * Draws a short-lived, fading, square-section prism on the client. The constructor copies
 * direction, length, width and colour from RVP_TracerGhostOptions. Each m_5989_ call advances a
 * counter and lowers f_107230_, which m_5744_ multiplies into the vertex colours. m_5744_ builds
 * eight corners around the camera-relative centre and emits six quads. The shared render type
 * turns on additive blending and turns off depth writes and culling before the quads are drawn,
 * then restores those states afterwards.
 */
package org.zenmerio.rvp.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.zenmerio.rvp.all.RVP_TracerGhostOptions;

/**
 * Short-lived particle that draws a tracer prism on the client with additive
 * blending and no depth writes.
 */
@OnlyIn(Dist.CLIENT)
public class RVP_TracerGhostParticle extends Particle {
    /**
     * The fade spans this many ticks; after the counter reaches it, m_107274_ is called.
     */
    private static final int LIFETIME_TICKS = 3;
    private final Vec3 direction;
    private final float length;
    private final float halfWidth;

    RVP_TracerGhostParticle(
            ClientLevel level, double x, double y, double z, RVP_TracerGhostOptions options) {
        super(level, x, y, z);
        // The direction is stored as given and is not normalized, so its magnitude scales the
        // prism's length in m_5744_.
        this.direction = new Vec3(options.dirX(), options.dirY(), options.dirZ());
        this.length = options.length();
        // The half width is applied to each side vector, so a width of 0.1 gives offsets of 0.05
        // on both sides of the axis.
        this.halfWidth = options.width() * 0.5F;
        this.f_107227_ = options.r();
        this.f_107228_ = options.g();
        this.f_107229_ = options.b();
        this.f_107230_ = 1.0F;
        this.f_107225_ = LIFETIME_TICKS;
        this.f_107219_ = false;
        this.f_107226_ = 0.0F;
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // Worked case, if the counter is 0 before the first call: it goes to 1, 2 and then 3,
        // giving a fade of 0.667, 0.333 and 0. On the next call 3 >= 3 holds and the particle
        // calls m_107274_ and stops.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        // Fade out linearly over the lifetime.
        this.f_107230_ = 1.0F - (float) this.f_107224_ / this.f_107225_;
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera renderInfo, float partialTicks) {
        Vec3 camera = renderInfo.m_90583_();
        // Subtracting the camera vector's components gives vertices relative to the camera rather
        // than to world coordinates.
        Vec3 center = new Vec3(this.f_107212_ - camera.m_7096_(), this.f_107213_ - camera.m_7098_(), this.f_107214_ - camera.m_7094_());
        Vec3 dir = this.direction;
        // For a nearly vertical direction (|y| >= 0.99) the x axis is the reference instead of the
        // y axis, so the reference never lies almost along dir.
        Vec3 up = Math.abs(dir.f_82480_) < 0.99 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 side1 = dir.m_82537_(up).m_82541_().m_82490_(this.halfWidth);
        Vec3 side2 = dir.m_82537_(side1).m_82541_().m_82490_(this.halfWidth);
        // The ends sit dir * length / 2 from the centre, which is length / 2 units only when dir
        // has unit length.
        Vec3 front = center.m_82549_(dir.m_82490_(this.length * 0.5));
        Vec3 back = center.m_82546_(dir.m_82490_(this.length * 0.5));
        // The vertex alpha stays fixed at 1.0, so the fade is carried by darkening the colour.
        // With the ONE destination factor, a darker colour adds less light.
        float r = this.f_107227_ * this.f_107230_;
        float g = this.f_107228_ * this.f_107230_;
        float b = this.f_107229_ * this.f_107230_;

        // Corners of the front and back faces of the prism.
        Vec3 f1 = front.m_82549_(side1).m_82549_(side2), f2 = front.m_82549_(side1).m_82546_(side2);
        Vec3 f3 = front.m_82546_(side1).m_82546_(side2), f4 = front.m_82546_(side1).m_82549_(side2);
        Vec3 b1 = back.m_82549_(side1).m_82549_(side2), b2 = back.m_82549_(side1).m_82546_(side2);
        Vec3 b3 = back.m_82546_(side1).m_82546_(side2), b4 = back.m_82546_(side1).m_82549_(side2);

        quad(buffer, f1, f2, f3, f4, r, g, b); // front cap
        quad(buffer, b1, b2, b3, b4, r, g, b); // back cap
        // Each side quad pairs two neighbouring front corners with their matching back corners.
        quad(buffer, f1, f2, b2, b1, r, g, b); // side
        quad(buffer, f2, f3, b3, b2, r, g, b); // side
        quad(buffer, f3, f4, b4, b3, r, g, b); // side
        quad(buffer, f4, f1, b1, b4, r, g, b); // side
    }

    private static void quad(VertexConsumer buffer, Vec3 v1, Vec3 v2, Vec3 v3, Vec3 v4,
            float r, float g, float b) {
        buffer.m_5483_(v1.f_82479_, v1.f_82480_, v1.f_82481_).m_85950_(r, g, b, 1.0F).m_5752_();
        buffer.m_5483_(v2.f_82479_, v2.f_82480_, v2.f_82481_).m_85950_(r, g, b, 1.0F).m_5752_();
        buffer.m_5483_(v3.f_82479_, v3.f_82480_, v3.f_82481_).m_85950_(r, g, b, 1.0F).m_5752_();
        buffer.m_5483_(v4.f_82479_, v4.f_82480_, v4.f_82481_).m_85950_(r, g, b, 1.0F).m_5752_();
    }

    @Override
    public ParticleRenderType m_7556_() {
        return TRACER_GHOST_RENDER_TYPE;
    }

    /**
     * One instance is shared by every particle of this class.
     */
    private static final ParticleRenderType TRACER_GHOST_RENDER_TYPE = new ParticleRenderType() {
        @Override
        public void m_6505_(BufferBuilder bufferBuilder, TextureManager textureManager) {
            // With depth writes off, overlapping glowing prisms don't hide one another.
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            // Culling is off, so the winding order of the six quads does not affect what is drawn.
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        }

        @Override
        public void m_6294_(Tesselator tesselator) {
            // The states changed in m_6505_ are reset here, after the batch is drawn.
            tesselator.m_85914_();
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
        }

        @Override
        public String toString() {
            return "rvp:tracer_ghost";
        }
    };

    /** Particle factory. */
    @OnlyIn(Dist.CLIENT)
    public record Provider() implements ParticleProvider<RVP_TracerGhostOptions> {
        @Override
        public Particle m_6966_(RVP_TracerGhostOptions options, ClientLevel level, double x,
                double y, double z, double xd, double yd, double zd) {
            // The velocity arguments are ignored; only the position and the options shape the
            // particle.
            return new RVP_TracerGhostParticle(level, x, y, z, options);
        }
    }
}
