/*
 * Measures how many degrees a scan direction misses a box as seen from an origin. The result is
 * the angle to the box center minus the angular radius of the box's bounding sphere, floored at
 * zero. Null input or a zero-length direction gives positive infinity.
 */
package org.zenmerio.rvp.guidance;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RVP_HmdTargetingMath {
    private RVP_HmdTargetingMath() {}

    public static double effectiveAngularMissDeg(
            Vec3 origin,
            Vec3 scanDirection,
            AABB bounds) {
        if (origin == null || scanDirection == null || bounds == null
                || scanDirection.m_82556_() <= 1.0E-8D) {
            return Double.POSITIVE_INFINITY;
        }
        Vec3 centerDirection = bounds.m_82399_().m_82546_(origin);
        double distance = centerDirection.m_82553_();
        // An origin at the box center has no defined direction to it and counts as a direct hit.
        if (distance <= 1.0E-6D) {
            return 0.0D;
        }
        double dot = Mth.m_14008_(scanDirection.m_82541_()
                .m_82526_(centerDirection.m_82490_(1.0D / distance)), -1.0D, 1.0D);
        double centerAngle = Math.toDegrees(Math.acos(dot));
        double halfWidth = bounds.m_82362_() * 0.5D;
        double halfHeight = bounds.m_82376_() * 0.5D;
        double halfDepth = bounds.m_82385_() * 0.5D;
        // The sphere radius is half the box diagonal; a 2x2x2 box gives about 1.732.
        double boundingRadius = Math.sqrt(
                halfWidth * halfWidth + halfHeight * halfHeight + halfDepth * halfDepth);
        // An origin inside the sphere counts as a hit, which also keeps the asin argument below 1.
        if (boundingRadius >= distance) {
            return 0.0D;
        }
        double angularRadius = Math.toDegrees(
                Math.asin(Mth.m_14008_(boundingRadius / distance, 0.0D, 1.0D)));
        // A center 10 degrees off at distance 10 with radius 1.732 has an angular radius of about
        // 9.97 degrees, leaving a miss of about 0.03.
        return Math.max(0.0D, centerAngle - angularRadius);
    }
}
