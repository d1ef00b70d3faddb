/*
 * Vector helpers that guided projectiles share: a finiteness check, an angle between vectors, a
 * great-circle direction blend and simple g-limited steering. applySteering uses the load-to-angle
 * rule of RVP_AeroSteeringModel, and that model in turn uses angleBetween and slerpDirection here,
 * so both steering paths rotate the same way.
 */
package org.zenmerio.rvp.guidance.trajectorymath.util;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Shared direction helpers and velocity steering for guided projectiles.
 */
public final class RVP_BallisticTrajectoryMath {
    private static final double EPSILON = 1.0e-8D;

    private RVP_BallisticTrajectoryMath() {
    }

    /** True when the vector is present and all three components are finite. */
    public static boolean isFinite(final Vec3 vector) {
        return vector != null
                && Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_);
    }

    /**
     * Angle between two vectors in radians, 0..pi. The atan2 form stays exact
     * for small angles, where acos of the dot product loses precision. A zero
     * vector gives 0.
     */
    public static double angleBetween(final Vec3 a, final Vec3 b) {
        // The cross product's length is |a||b|sin and the dot product is |a||b|cos, so atan2 finds
        // the angle without normalising. Both are 0 for a zero vector, and atan2(0, 0) is 0.
        return Math.atan2(a.m_82537_(b).m_82553_(), a.m_82526_(b));
    }

    /**
     * Unit direction a fraction {@code t} (clamped to 0..1) of the way along the
     * great circle from {@code from} to {@code to}. Neither input needs to be
     * unit length.
     */
    public static Vec3 slerpDirection(final Vec3 from, final Vec3 to, final double t) {
        double fromLength = from.m_82553_();
        double toLength = to.m_82553_();
        // A zero end has no direction, so the other end is returned; both zero gives zero.
        if (!(fromLength > EPSILON)) {
            return toLength > EPSILON ? to.m_82490_(1.0D / toLength) : Vec3.f_82478_;
        }
        Vec3 start = from.m_82490_(1.0D / fromLength);
        if (!(toLength > EPSILON)) {
            return start;
        }
        Vec3 end = to.m_82490_(1.0D / toLength);
        // A NaN or infinite t stays at the start direction.
        double fraction = Double.isFinite(t) ? Mth.m_14008_(t, 0.0D, 1.0D) : 0.0D;
        double angle = angleBetween(start, end);
        // The part of end perpendicular to start spans the turn plane.
        Vec3 perpendicular = end.m_82546_(start.m_82490_(start.m_82526_(end)));
        // Parallel or opposite inputs leave no perpendicular part; if they point the same way, the
        // start is already the answer.
        if (perpendicular.m_82556_() <= 1.0e-16D) {
            if (angle < Math.PI * 0.5D) {
                return start;
            }
            // Opposite directions have no unique plane: turn about the world vertical, or
            // about +X when start itself is vertical.
            perpendicular = start.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (perpendicular.m_82556_() <= 1.0e-12D) {
                perpendicular = start.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            }
        }
        Vec3 normal = perpendicular.m_82490_(1.0D / perpendicular.m_82553_());
        double turn = angle * fraction;
        // start and normal are orthonormal, so the cos/sin mix is a unit vector. For example, t =
        // 0.5 from +X to +Z gives about (0.707, 0, 0.707).
        return start.m_82490_(Math.cos(turn)).m_82549_(normal.m_82490_(Math.sin(turn)));
    }

    /** Aero-limited steering; see {@link RVP_AeroSteeringModel#solve}. */
    public static RVP_AeroSteeringSolution applyAeroSteering(
            final Vec3 current,
            final Vec3 desired,
            final RVP_AeroSteeringLimits limits) {
        return RVP_AeroSteeringModel.solve(current, desired, limits);
    }

    /**
     * Turn {@code current} toward {@code desired} by at most the angle a
     * velocity change of {@code maxGs} g allows in one tick, at the speed of
     * {@code desired}. A non-positive or NaN limit keeps the current heading;
     * an infinite one snaps to the desired direction.
     */
    public static Vec3 applySteering(final Vec3 current, final Vec3 desired, final double maxGs) {
        if (!isFinite(desired) || desired.m_82556_() <= 1.0e-16D) {
            // A missing or zero request leaves the current velocity as it is.
            return current;
        }
        double speed = desired.m_82553_();
        if (!isFinite(current) || current.m_82556_() <= 1.0e-16D) {
            // With no usable current heading, the request is taken as it stands.
            return desired;
        }
        // The turn allowance uses the current speed, while the output keeps the desired speed. A
        // NaN limit fails the positive test and allows no turn. An infinite one makes
        // turnAngleForGs return pi, so any request is met.
        double available = maxGs > 0.0D
                ? RVP_AeroSteeringModel.turnAngleForGs(maxGs, current.m_82553_())
                : 0.0D;
        double requested = angleBetween(current, desired);
        Vec3 direction = requested <= available
                ? desired.m_82490_(1.0D / speed)
                : slerpDirection(current, desired, available / requested);
        return direction.m_82490_(speed);
    }
}
