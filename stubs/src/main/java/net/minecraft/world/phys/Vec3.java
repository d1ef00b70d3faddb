// Stand-in for Minecraft's Vec3 (host): an immutable double vector, computed for real.
package net.minecraft.world.phys;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import org.joml.Vector3f;

public class Vec3 implements Position {
    public static final Vec3 f_82478_ = new Vec3(0.0D, 0.0D, 0.0D);
    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;
    /** Mojang names of the coordinates, as some files read them. */
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3(Vector3f v) {
        this(v.x(), v.y(), v.z());
    }

    public static Vec3 m_82528_(Vec3i v) {
        return new Vec3(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    public static Vec3 m_82512_(Vec3i v) {
        return new Vec3(v.m_123341_() + 0.5D, v.m_123342_() + 0.5D, v.m_123343_() + 0.5D);
    }

    public Vec3 m_82490_(double s) {
        return new Vec3(f_82479_ * s, f_82480_ * s, f_82481_ * s);
    }

    public Vec3 m_82520_(double x, double y, double z) {
        return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z);
    }

    public Vec3 m_82549_(Vec3 o) {
        return m_82520_(o.f_82479_, o.f_82480_, o.f_82481_);
    }

    public Vec3 m_82492_(double x, double y, double z) {
        return m_82520_(-x, -y, -z);
    }

    public Vec3 m_82546_(Vec3 o) {
        return m_82520_(-o.f_82479_, -o.f_82480_, -o.f_82481_);
    }

    public double m_82526_(Vec3 o) {
        return f_82479_ * o.f_82479_ + f_82480_ * o.f_82480_ + f_82481_ * o.f_82481_;
    }

    public Vec3 m_82537_(Vec3 o) {
        return new Vec3(f_82480_ * o.f_82481_ - f_82481_ * o.f_82480_,
                f_82481_ * o.f_82479_ - f_82479_ * o.f_82481_,
                f_82479_ * o.f_82480_ - f_82480_ * o.f_82479_);
    }

    public Vec3 m_82541_() {
        double length = Math.sqrt(m_82556_());
        return length < 1.0E-4D ? f_82478_ : new Vec3(f_82479_ / length, f_82480_ / length, f_82481_ / length);
    }

    public Vec3 m_82542_(double x, double y, double z) {
        return new Vec3(f_82479_ * x, f_82480_ * y, f_82481_ * z);
    }

    public Vec3 m_82548_() {
        return m_82490_(-1.0D);
    }

    public double m_82553_() {
        return Math.sqrt(m_82556_());
    }

    public double m_82556_() {
        return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_;
    }

    public double m_165925_() {
        return f_82479_ * f_82479_ + f_82481_ * f_82481_;
    }

    public double m_82554_(Vec3 o) {
        return Math.sqrt(m_82557_(o));
    }

    public double m_82557_(Vec3 o) {
        double dx = o.f_82479_ - f_82479_, dy = o.f_82480_ - f_82480_, dz = o.f_82481_ - f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_82531_(double x, double y, double z) {
        double dx = x - f_82479_, dy = y - f_82480_, dz = z - f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 m_165921_(Vec3 to, double t) {
        return new Vec3(f_82479_ + (to.f_82479_ - f_82479_) * t, f_82480_ + (to.f_82480_ - f_82480_) * t,
                f_82481_ + (to.f_82481_ - f_82481_) * t);
    }

    /** yRot: rotation about the y axis by the angle in radians. */
    public Vec3 m_82524_(float angle) {
        // Math.cos and Math.sin give exact values here. Minecraft's Vec3 uses the table-based
        // Mth.cos and Mth.sin, so a rotated vector can differ slightly in its low digits.
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return new Vec3(f_82479_ * c + f_82481_ * s, f_82480_, f_82481_ * c - f_82479_ * s);
    }

    /** directionFromRotation: the look vector for pitch and yaw in degrees. */
    public static Vec3 m_82498_(float pitch, float yaw) {
        // As in yRot, exact trigonometry replaces Minecraft's Mth lookup table, so a look vector
        // can differ slightly from the game's.
        float yc = (float) Math.cos(-yaw * ((float) Math.PI / 180F) - (float) Math.PI);
        float ys = (float) Math.sin(-yaw * ((float) Math.PI / 180F) - (float) Math.PI);
        float pc = (float) -Math.cos(-pitch * ((float) Math.PI / 180F));
        float ps = (float) Math.sin(-pitch * ((float) Math.PI / 180F));
        return new Vec3(ys * pc, ps, yc * pc);
    }

    public Vector3f m_252839_() {
        return new Vector3f((float) f_82479_, (float) f_82480_, (float) f_82481_);
    }

    public double m_7096_() {
        return f_82479_;
    }

    public double m_7098_() {
        return f_82480_;
    }

    public double m_7094_() {
        return f_82481_;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.f_82479_, f_82479_) == 0
                && Double.compare(v.f_82480_, f_82480_) == 0 && Double.compare(v.f_82481_, f_82481_) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(f_82479_) * 961 + Double.hashCode(f_82480_) * 31 + Double.hashCode(f_82481_);
    }

    @Override
    public String toString() {
        return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")";
    }

    /** Mojang names, as some files call them. */
    public Vec3 add(Vec3 o) {
        return m_82549_(o);
    }

    public Vec3 subtract(Vec3 o) {
        return m_82546_(o);
    }

    public Vec3 scale(double s) {
        return m_82490_(s);
    }

    public Vec3 lerp(Vec3 to, double t) {
        return m_165921_(to, t);
    }

    public double length() {
        return m_82553_();
    }

    public double distanceTo(Vec3 o) {
        return m_82554_(o);
    }

    public double distanceToSqr(Vec3 o) {
        return m_82557_(o);
    }
}
