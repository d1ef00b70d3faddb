/*
 * Static checks that guidance sources use to decide whether a point may be tracked and how far to
 * search. passesTrackLimits rejects null or non-finite points before passesTrackEnvelope measures
 * the distance from the projectile and the angle off its heading. resolveScanRadius and
 * resolveAcquireDistanceRange turn configured ranges into a search radius and range. Nothing is
 * stored; every answer comes from the projectile's current position and the config passed in.
 */
package org.zenmerio.rvp.guidance;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.weapon.data.RVP_Range;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

/**
 * Geometry the runtime guidance shares: the track envelope (cone and distance) and scan radii.
 */
public final class RVP_GuidanceRuntimeGeometry {
    /**
     * Scan radius when the range gives no finite upper bound.
     */
    public static final double DEFAULT_SCAN_RADIUS = 512.0D;

    private RVP_GuidanceRuntimeGeometry() {
    }

    /**
     * The point must be finite and inside the track envelope.
     */
    public static boolean passesTrackLimits(RVP_BaseBullet projectile, @Nullable Vec3 point, RVP_GuidanceActiveConfig active) {
        // The finite checks run first, so the envelope never measures an offset with NaN or
        // infinite components.
        return point != null
                && Double.isFinite(point.f_82479_) && Double.isFinite(point.f_82480_) && Double.isFinite(point.f_82481_)
                && passesTrackEnvelope(projectile, point, active);
    }

    /**
     * Inside the distance range (when one is set) and within half the guidance cone of the
     * projectile's heading (when a cone is set). A 60 degree cone accepts points up to 30 degrees
     * off the nose.
     */
    public static boolean passesTrackEnvelope(RVP_BaseBullet projectile, Vec3 point, RVP_GuidanceActiveConfig active) {
        Vec3 offset = point.m_82546_(projectile.m_20182_());
        double distance = offset.m_82553_();
        RVP_Range<Float> range = active.targetDistanceRange();
        // The distance is narrowed to float for the range test, so bounds are compared at float
        // precision.
        if (range != null && !range.contains((float) distance)) {
            return false;
        }
        // A point essentially on the projectile passes without the angle test, which avoids
        // measuring an angle against a near-zero offset.
        if (active.maxGuidanceAngle() <= 0.0F || distance <= 1.0E-6D) {
            return true;
        }
        return RVP_GuidanceTargetUtil.angleBetween(RVP_OpticalTargeting.forward(projectile), offset)
                <= active.maxGuidanceAngle() * 0.5D;
    }

    /**
     * The largest finite upper bound of the range, or DEFAULT_SCAN_RADIUS.
     */
    public static double resolveScanRadius(@Nullable RVP_Range<Float> range) {
        // Starting at -1 sends a range with no finite upper bound, or only non-positive ones, to
        // DEFAULT_SCAN_RADIUS. Example: intervals up to 300 and up to 800 give 800, and a single
        // interval with no upper bound gives 512.
        double radius = -1.0D;
        if (range != null) {
            for (RVP_Range.Interval<Float> interval : range.intervals()) {
                Float upper = interval.upper();
                if (upper != null && Float.isFinite(upper)) {
                    radius = Math.max(radius, upper);
                }
            }
        }
        return radius > 0.0D ? radius : DEFAULT_SCAN_RADIUS;
    }

    /**
     * The seeker search range of the weapon when it has one, else the active target range.
     */
    @Nullable
    public static RVP_Range<Float> resolveAcquireDistanceRange(RVP_BaseBullet projectile, RVP_GuidanceActiveConfig active) {
        RVP_WeaponData data = projectile.getRvpData();
        // Without weapon data the seeker range is skipped and the phase's target distance range is
        // used. The result can still be null, which resolveScanRadius turns into
        // DEFAULT_SCAN_RADIUS.
        RVP_Range<Float> search = data == null ? null : data.getGuidanceData().getSeekerSearchDistanceRange();
        return search != null ? search : active.targetDistanceRange();
    }
}
