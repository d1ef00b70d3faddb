// Stand-in for Minecraft's Particle (host): a client particle with position, motion, age and colour; it moves without colliding.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    private final ClientLevel level;
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    private boolean onGround;
    protected boolean f_107219_ = true;
    private boolean removed;
    private float bbWidth = 0.6F;
    private float bbHeight = 1.8F;
    final RandomSource random = RandomSource.m_216327_();
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    protected float f_107231_;
    protected float f_107204_;
    private float friction = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        m_107250_(0.2F, 0.2F);
        m_107264_(x, y, z);
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
        this.f_107225_ = (int) (4.0F / (random.m_188501_() * 0.9F + 0.1F));
    }

    /** tick: ages, falls by gravity, moves and slows by friction */
    public void m_5989_() {
        f_107209_ = f_107212_;
        f_107210_ = f_107213_;
        f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04D * f_107226_;
        m_6257_(f_107215_, f_107216_, f_107217_);
        f_107215_ *= friction;
        f_107216_ *= friction;
        f_107217_ *= friction;
        if (onGround) {
            f_107215_ *= 0.7D;
            f_107217_ *= 0.7D;
        }
    }

    /** render */
    public abstract void m_5744_(VertexConsumer consumer, Camera camera, float partialTick);

    /** getRenderType */
    public abstract ParticleRenderType m_7556_();

    /** remove */
    public void m_107274_() {
        removed = true;
    }

    /** isAlive */
    public boolean m_107276_() {
        return !removed;
    }

    /** scale: grows the particle's box by the factor */
    public Particle m_6569_(float scale) {
        m_107250_(0.2F * scale, 0.2F * scale);
        return this;
    }

    /** setSize */
    protected void m_107250_(float width, float height) {
        bbWidth = width;
        bbHeight = height;
    }

    /** setPos */
    public void m_107264_(double x, double y, double z) {
        f_107212_ = x;
        f_107213_ = y;
        f_107214_ = z;
    }

    /** move: no block collision is modelled, so the particle goes the whole way */
    public void m_6257_(double dx, double dy, double dz) {
        f_107212_ += dx;
        f_107213_ += dy;
        f_107214_ += dz;
        // onGround is cleared on every move and never set, so the ground slowing in tick never
        // applies here, unlike Minecraft's, which sets it when a collision stops downward motion.
        onGround = false;
    }

    /** getLightColor: no light engine here, so 0 */
    protected int m_6355_(float partialTick) {
        return 0;
    }
}
