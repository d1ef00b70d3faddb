/*
 * Describes one tapered trail segment: a radius that varies linearly from start to end along the
 * line between them. center and boundRadius give a sphere that encloses the whole segment.
 * contains tests a point against the radius at that point's clamped projection onto the axis.
 */
package org.zenmerio.rvp.client.light;

import net.minecraft.world.phys.Vec3;

public record RVP_RocketTrailSegment(
        int source,
        Vec3 start,
        Vec3 end,
        float startRadius,
        float endRadius,
        float startDensity,
        float endDensity,
        float age,
        float seed,
        float grey,
        float noiseScale) {
    public Vec3 center() {
        return start.m_82549_(end).m_82490_(0.5);
    }

    public float boundRadius() {
        // Half the segment length plus the larger end radius reaches every point of the tapered
        // shape from the midpoint.
        return (float) (start.m_82554_(end) * 0.5 + Math.max(startRadius, endRadius));
    }

    public boolean contains(Vec3 point) {
        Vec3 axis = end.m_82546_(start);
        double lengthSquared = axis.m_82556_();
        // The projection is clamped to 0..1. A segment of near-zero length uses 0, so it is
        // treated as a sphere of startRadius; start (0,0,0), end (10,0,0) and point (5,3,0) give
        // along 0.5.
        double along = lengthSquared > 1.0E-12
                ? Math.max(0.0, Math.min(1.0, point.m_82546_(start).m_82526_(axis) / lengthSquared))
                : 0.0;
        double radius = startRadius + (endRadius - startRadius) * along;
        return point.m_82557_(start.m_165921_(end, along)) <= radius * radius;
    }
}
