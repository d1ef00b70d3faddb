/*
 * Decides how countermeasures affect a guided missile at the moment of the call. queryPoint first
 * asks isInterceptedByAps whether an active protection system on a hostile vehicle stops the
 * missile. Only if it does not does queryPoint check the DIRCM flag and, when an aim point is
 * given, look for smoke on the line from the missile to that point with findSightObstruction.
 * Every result is computed fresh from the world; nothing is kept between calls.
 */
package org.zenmerio.rvp.countermeasure;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.ecm.RVP_EcmIff;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_GuidanceActiveConfig;
import org.zenmerio.rvp.vehicle.BoneApsConfig;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.vehicle.RVP_BoneModuleStateTable;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * What countermeasures do to a guided missile's view: an active protection system of a hostile
 * vehicle nearby intercepts it; smoke between it and its aim point, or a DIRCM jam, denies the
 * point.
 */
public final class RVP_CountermeasureState {
    /**
     * Distance from a vehicle at which its APS intercepts an incoming missile.
     */
    public static final double APS_RANGE = 15.0D;

    private RVP_CountermeasureState() {
    }

    /**
     * In results built here, intercepted and denied are never both true; CLEAR means neither.
     */
    public record Result(boolean intercepted, boolean denied) {
        public static final Result CLEAR = new Result(false, false);

        public boolean isDenied() {
            return denied;
        }
    }

    /**
     * Intercepted first; then denied when the point (if any) is hidden by smoke from the missile
     * or the missile's seeker is DIRCM-jammed.
     */
    public static Result queryPoint(RVP_MissileEntity missile, @Nullable Vec3 point, RVP_EnumGuidanceType type, RVP_GuidanceActiveConfig active) {
        // Interception takes priority over denial, so an intercepted missile's result never
        // reports denied.
        if (isInterceptedByAps(missile)) {
            return new Result(true, false);
        }
        // With a null point, only the DIRCM flag can deny.
        boolean denied = missile.dircmJammed
                || point != null && findSightObstruction(missile, missile.m_20182_(), point) != null;
        return denied ? new Result(false, true) : Result.CLEAR;
    }

    /**
     * A hostile vehicle within APS_RANGE that the missile closes on and whose APS module is
     * active.
     */
    public static boolean isInterceptedByAps(RVP_MissileEntity missile) {
        // The box query is only a coarse filter; the exact distance check below drops vehicles
        // sitting in the box's corners.
        AABB area = missile.m_20191_().m_82400_(APS_RANGE);
        for (Entity entity : missile.m_9236_().m_6249_(missile, area, e -> e instanceof AbstractVehicle && e.m_6084_())) {
            AbstractVehicle vehicle = (AbstractVehicle) entity;
            // The shooter's own vehicle, and any vehicle RVP_EcmIff reports as friendly to it,
            // never intercept.
            if (vehicle == missile.getShooterVehicle() || RVP_EcmIff.areVehiclesFriendly(vehicle, missile.getShooterVehicle())) {
                continue;
            }
            Vec3 toVehicle = vehicle.m_20191_().m_82399_().m_82546_(missile.m_20182_());
            // The second test requires the missile's velocity to point toward the centre of the
            // vehicle's box. With velocity (1,0,0), a vehicle 10 blocks ahead gives 10 and counts,
            // while one 5 blocks behind gives -5 and is skipped. A missile at rest gives 0 and is
            // also skipped.
            if (toVehicle.m_82553_() > APS_RANGE || missile.m_20184_().m_82526_(toVehicle) <= 0.0D) {
                continue;
            }
            // A single active APS module on any qualifying vehicle is enough; the first one found
            // ends the whole search.
            for (Map.Entry<String, BoneApsConfig> aps : RVP_VehicleHitboxFactorManager.INSTANCE.resolveApsDevices(vehicle).entrySet()) {
                if (RVP_BoneModuleStateTable.isModuleActive(vehicle.m_20148_(), aps.getKey(), BoneModuleType.APS)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The nearest smoke screen whose sphere the segment from-to passes through, or null.
     */
    @Nullable
    public static Entity findSightObstruction(Entity seeker, Vec3 from, Vec3 to) {
        // The search box is widened by four default radii (24 blocks) around the segment's bounds,
        // so clouds centred off the line are still found.
        AABB area = new AABB(from, to).m_82400_(RVP_SmokeEntity.DEFAULT_RADIUS * 4.0D);
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        Vec3 segment = to.m_82546_(from);
        double lengthSq = segment.m_82556_();
        for (Entity entity : seeker.m_9236_().m_6249_(seeker, area, e -> e instanceof RVP_SmokeEntity && e.m_6084_())) {
            RVP_SmokeEntity smoke = (RVP_SmokeEntity) entity;
            Vec3 center = smoke.m_20182_();
            // t is the projection of the smoke centre onto the segment, clamped to its ends; a
            // segment of near-zero length uses the start point, which avoids dividing by zero. For
            // example, a segment from (0,0,0) to (10,0,0) with smoke at (5,3,0) gives t 0.5, a
            // closest point of (5,0,0) and a squared gap of 9.
            double t = lengthSq <= 1.0E-12D ? 0.0D
                    : Math.max(0.0D, Math.min(1.0D, center.m_82546_(from).m_82526_(segment) / lengthSq));
            Vec3 closest = from.m_82549_(segment.m_82490_(t));
            // The current, still-growing radius is used, so fresh smoke blocks less. With radius
            // 6, the squared gap of 9 is within 36, so that cloud counts.
            double radius = smoke.getCurrentRadius();
            if (closest.m_82557_(center) <= radius * radius) {
                // Among the clouds that hit, the one whose closest point lies nearest the start
                // wins, compared by squared distance.
                double distance = closest.m_82557_(from);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = smoke;
                }
            }
        }
        return best;
    }
}
