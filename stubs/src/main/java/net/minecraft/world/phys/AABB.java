// Stand-in for Minecraft's AABB (host): an axis-aligned box, computed for real.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * Boxes with the same six bounds are not equal here, because equals and hashCode are not
 * overridden. Minecraft's AABB overrides both and compares all six bounds.
 */
public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_);
    }

    /** getXsize */
    public double m_82362_() {
        return f_82291_ - f_82288_;
    }

    /** getYsize */
    public double m_82376_() {
        return f_82292_ - f_82289_;
    }

    /** getZsize */
    public double m_82385_() {
        return f_82293_ - f_82290_;
    }

    /** getSize: the mean edge length. */
    public double m_82309_() {
        return (m_82362_() + m_82376_() + m_82385_()) / 3.0D;
    }

    /** distanceToSqr(point): 0 inside, else to the nearest point of the box. */
    public double m_272282_(Vec3 p) {
        double dx = Math.max(Math.max(f_82288_ - p.f_82479_, p.f_82479_ - f_82291_), 0.0D);
        double dy = Math.max(Math.max(f_82289_ - p.f_82480_, p.f_82480_ - f_82292_), 0.0D);
        double dz = Math.max(Math.max(f_82290_ - p.f_82481_, p.f_82481_ - f_82293_), 0.0D);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Mojang name of getCenter, as some files call it. */
    public Vec3 getCenter() {
        return m_82399_();
    }

    /** getCenter */
    public Vec3 m_82399_() {
        return new Vec3((f_82288_ + f_82291_) / 2.0D, (f_82289_ + f_82292_) / 2.0D, (f_82290_ + f_82293_) / 2.0D);
    }

    /** inflate */
    public AABB m_82400_(double d) {
        return new AABB(f_82288_ - d, f_82289_ - d, f_82290_ - d, f_82291_ + d, f_82292_ + d, f_82293_ + d);
    }

    /** move */
    public AABB m_82383_(Vec3 v) {
        return new AABB(f_82288_ + v.f_82479_, f_82289_ + v.f_82480_, f_82290_ + v.f_82481_,
                f_82291_ + v.f_82479_, f_82292_ + v.f_82480_, f_82293_ + v.f_82481_);
    }

    /** intersects: overlapping with positive volume. */
    public boolean m_82381_(AABB o) {
        return f_82288_ < o.f_82291_ && f_82291_ > o.f_82288_ && f_82289_ < o.f_82292_ && f_82292_ > o.f_82289_
                && f_82290_ < o.f_82293_ && f_82293_ > o.f_82290_;
    }

    /** contains(x, y, z): min inclusive, max exclusive. */
    public boolean m_82393_(double x, double y, double z) {
        return x >= f_82288_ && x < f_82291_ && y >= f_82289_ && y < f_82292_ && z >= f_82290_ && z < f_82293_;
    }

    public boolean m_82390_(Vec3 v) {
        return m_82393_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /** clip: where the segment from..to first enters the box, if it does. */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double t = entry(from, to);
        return t < 0.0D ? Optional.empty() : Optional.of(from.m_165921_(to, t));
    }

    /** Host side: the segment fraction (0..1) where from..to enters the box, or -1; axis gets the entry face axis (0 x, 1 y, 2 z). */
    public double entry(Vec3 from, Vec3 to, int[] axis) {
        double[] a = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] d = {to.f_82479_ - a[0], to.f_82480_ - a[1], to.f_82481_ - a[2]};
        double[] min = {f_82288_, f_82289_, f_82290_};
        double[] max = {f_82291_, f_82292_, f_82293_};
        double enter = 0.0D, exit = 1.0D;
        int face = -1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-7D) {
                if (a[i] < min[i] || a[i] > max[i]) {
                    return -1.0D;
                }
                continue;
            }
            double t1 = (min[i] - a[i]) / d[i], t2 = (max[i] - a[i]) / d[i];
            if (t1 > t2) {
                double t = t1;
                t1 = t2;
                t2 = t;
            }
            if (t1 > enter) {
                enter = t1;
                face = i;
            }
            exit = Math.min(exit, t2);
            if (enter > exit) {
                return -1.0D;
            }
        }
        if (face < 0) {
            return -1.0D;
        }
        if (axis != null) {
            axis[0] = face;
        }
        return enter;
    }

    private double entry(Vec3 from, Vec3 to) {
        return entry(from, to, null);
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
