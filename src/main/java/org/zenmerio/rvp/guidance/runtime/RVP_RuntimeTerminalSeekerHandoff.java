/*
 * Picks a terminal target for a guided projectile according to its seeker type. acquire first
 * refuses any lock while the projectile is jammed, shut off, in jam grace or smoke-broken. ARM is
 * handed to the source registered for it. IR and ARH try, in order, the projectile's current
 * target, a missile's designated target, then a fresh scan, and each candidate must pass
 * acquireCandidate. A success stores the target and sets the seeker flags that match the type.
 */
package org.zenmerio.rvp.guidance.runtime;

import net.minecraft.world.entity.Entity;

import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_GuidanceIntent;
import org.zenmerio.rvp.guidance.RVP_GuidanceRuntimeContext;
import org.zenmerio.rvp.guidance.RVP_GuidanceRuntimeGeometry;
import org.zenmerio.rvp.guidance.RVP_RuntimeGuidanceSource;
import org.zenmerio.rvp.guidance.RVP_RuntimeGuidanceSourceRegistry;
import org.zenmerio.rvp.radar.RVP_AspectRcs;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Runs terminal seeker acquisition for ARM, IR and ARH guidance.
 */
public final class RVP_RuntimeTerminalSeekerHandoff {
    private RVP_RuntimeTerminalSeekerHandoff() {
    }

    /**
     * Returns a failed intent whenever no lock is made, so callers never receive a null intent
     * from here.
     */
    public static RVP_GuidanceIntent acquire(RVP_GuidanceRuntimeContext context) {
        RVP_BaseBullet projectile = context.projectile();
        RVP_EnumGuidanceType seekerType = context.active().guidanceType();
        if (projectile.dircmJammed
                || projectile.isSeekerShutOff()
                || projectile.isJamGracePeriodActive()
                || projectile.hasSmokeBreakLock()) {
            return RVP_GuidanceIntent.failed(seekerType);
        }

        // Anti-radiation missiles: delegate to the registered guidance source.
        if (seekerType == RVP_EnumGuidanceType.ARM) {
            // With no source registered for ARM, the result is a failed intent.
            RVP_RuntimeGuidanceSource source = RVP_RuntimeGuidanceSourceRegistry.get(seekerType);
            return source == null ? RVP_GuidanceIntent.failed(seekerType) : source.evaluate(context);
        }

        // Any type other than ARM, IR or ARH gets no terminal handoff.
        if (seekerType != RVP_EnumGuidanceType.IR && seekerType != RVP_EnumGuidanceType.ARH) {
            return RVP_GuidanceIntent.failed(seekerType);
        }

        int scanInterval = context.active().resolveScanIntervalTick();
        // The scan runs only on ticks that are multiples of the interval: with an interval of 4,
        // ticks 0, 4 and 8 scan and the others fail.
        if (projectile.getFlightTickCount() % scanInterval != 0) {
            return RVP_GuidanceIntent.failed(seekerType);
        }

        Entity target = projectile.getTargetEntity();
        // A missile with no direct target falls back to its designated seeker target.
        if (target == null && projectile instanceof RVP_MissileEntity missile) {
            target = missile.rvp$getActiveSeekerDesignatedTargetEntity();
        }
        target = acquireCandidate(context, target);
        // The guards are checked again before the costlier scan. m_213877_ must also be false.
        if ((target == null) && !projectile.m_213877_() && !projectile.isSeekerShutOff()
                && !projectile.isJamGracePeriodActive() && !projectile.hasSmokeBreakLock()) {
            Entity scanned = seekerType == RVP_EnumGuidanceType.IR
                    ? RVP_RuntimeSeekerSupport.scanInfraredTarget(projectile, context.active())
                    : RVP_RuntimeSeekerSupport.scanRadarTarget(projectile, context.active());
            target = acquireCandidate(context, scanned);
        }
        if (target == null) {
            return RVP_GuidanceIntent.failed(seekerType);
        }
        // Storing the target lets the next tick's call start from it instead of scanning again.
        projectile.setTargetEntity(target);
        if (seekerType == RVP_EnumGuidanceType.IR) {
            projectile.markTerminalIrTargetAcquired();
            projectile.resetIrSeekerGrace();
        } else {
            projectile.setAutonomousSeekerOn(true);
            projectile.markAutonomousSeekerCatch();
        }
        // The intent carries weight 1.0 and false for its boolean flag.
        return RVP_GuidanceIntent.entity(target, false, 1.0, seekerType);
    }

    /**
     * Filters one candidate by seeker rules and returns the entity accepted by acquireEntity, or
     * null.
     */
    private static Entity acquireCandidate(RVP_GuidanceRuntimeContext context, Entity candidate) {
        if (candidate == null || !candidate.m_6084_()) {
            return null;
        }
        RVP_BaseBullet projectile = context.projectile();
        RVP_EnumGuidanceType seekerType = context.active().guidanceType();
        if (seekerType == RVP_EnumGuidanceType.IR && !RVP_AirSeekerPolicy.isInfraredCandidate(candidate)) {
            return null;
        }
        if (seekerType == RVP_EnumGuidanceType.ARH) {
            // Active ECM blocks radar reacquisition outright.
            if (projectile.ecmActiveNoReacquire || projectile.ecmActiveJamRemainTick > 0) {
                return null;
            }
            // Worked example: a scan radius of 8000 capped by an activation range of 5000 gives
            // 5000. A detection factor of 0.5 then gives 2500.
            double scanRadius = RVP_GuidanceRuntimeGeometry.resolveScanRadius(
                    RVP_GuidanceRuntimeGeometry.resolveAcquireDistanceRange(projectile, context.active()));
            if (context.active().activeRadarActivationRange() > 0) {
                scanRadius = Math.min(scanRadius, context.active().activeRadarActivationRange());
            }
            if (candidate instanceof AbstractVehicle targetVehicle) {
                scanRadius *= RVP_AspectRcs.detectionFactor(targetVehicle, projectile.m_20182_());
            } else if (candidate instanceof RVP_BaseBullet targetBullet) {
                scanRadius *= targetBullet.getRadarSignatureTowards(projectile.m_20182_());
            }
            // The value is compared with the square of the radius, 6,250,000 in that example, so
            // no square root is needed.
            if (candidate.m_20280_(projectile) > scanRadius * scanRadius) {
                return null;
            }
        }
        return RVP_RuntimeSeekerSupport.acquireEntity(projectile, candidate, seekerType, context.active());
    }

    /**
     * AIR shares the IR key. Other types return null, which callers must handle.
     */
    public static String captureMessageKey(RVP_EnumGuidanceType type) {
        return switch (type) {
            case IR, AIR -> "message.ywzj_rvp.seeker_captured_ir";
            case ARH -> "message.ywzj_rvp.seeker_captured_radar";
            case ARM -> "message.ywzj_rvp.seeker_captured_arm";
            default -> null;
        };
    }
}
