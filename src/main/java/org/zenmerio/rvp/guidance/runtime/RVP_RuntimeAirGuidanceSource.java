/*
 * Produces an air-to-air guidance intent for a missile on each evaluation. If the seeker is off or
 * blocked (shut off, in jam grace, or smoke-broken), the result comes from radar relay or a
 * remembered point. Otherwise an already-caught target is revalidated, then the designated target
 * is tried, then a periodic infrared scan runs, and each failure falls through to relay or memory.
 * A successful acquisition stores the target and marks the autonomous catch on the missile, so
 * later evaluations take the revalidation path.
 */
package org.zenmerio.rvp.guidance.runtime;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_GuidanceIntent;
import org.zenmerio.rvp.guidance.RVP_GuidanceRuntimeContext;
import org.zenmerio.rvp.guidance.RVP_RuntimeGuidanceSource;

/**
 * 空空导引运行时导引源。
 */
public final class RVP_RuntimeAirGuidanceSource implements RVP_RuntimeGuidanceSource {
    @Override
    public RVP_EnumGuidanceType type() {
        return RVP_EnumGuidanceType.AIR;
    }

    @Override
    public RVP_GuidanceIntent evaluate(RVP_GuidanceRuntimeContext context) {
        if (!(context.projectile() instanceof RVP_MissileEntity missile)) {
            return RVP_GuidanceIntent.failed(type());
        }
        Entity target = missile.getTargetEntity();
        boolean blocked = missile.isSeekerShutOff()
            || missile.isJamGracePeriodActive()
            || missile.hasSmokeBreakLock();
        if (!missile.isAutonomousSeekerOn() || blocked) {
            return relayOrMemory(context, missile);
        }
        if (missile.hasAutonomousSeekerCatch() && target != null && target.m_6084_()
            && RVP_AirSeekerPolicy.isAirInfraredCandidate(target)) {
            // If revalidation fails, the catch is dropped. Blocked is re-read so the following
            // steps use the missile's state after the failed validation.
            Entity tracked = RVP_RuntimeSeekerSupport.validateEntity(missile, target, type(), context.active());
            if (tracked != null) {
                return RVP_GuidanceIntent.entity(tracked, false, 1.0D, type());
            }
            missile.loseAutonomousSeekerTarget();
            blocked = missile.isSeekerShutOff()
                || missile.isJamGracePeriodActive()
                || missile.hasSmokeBreakLock();
        }
        if (blocked) {
            return relayOrMemory(context, missile);
        }
        // A designated infrared-eligible target is tried before any scan.
        Entity designated = missile.rvp$getActiveSeekerDesignatedTargetEntity();
        if (RVP_AirSeekerPolicy.isAirInfraredCandidate(designated)) {
            Entity acquired = RVP_RuntimeSeekerSupport.acquireEntity(missile, designated, type(), context.active());
            if (acquired != null) {
                return acquired(missile, acquired);
            }
            blocked = missile.isSeekerShutOff()
                || missile.isJamGracePeriodActive()
                || missile.hasSmokeBreakLock();
        }
        int interval = context.active().resolveScanIntervalTick();
        // Scans run only on flight ticks that are multiples of the scan interval. Example: an
        // interval of 5 scans at ticks 0, 5, 10. The interval must be positive for the modulo to
        // work.
        if (!blocked && missile.getFlightTickCount() % interval == 0) {
            Entity scanned = RVP_RuntimeSeekerSupport.scanActiveInfraredTarget(missile, context.active());
            if (scanned != null) {
                Entity acquired = RVP_RuntimeSeekerSupport.acquireEntity(missile, scanned, type(), context.active());
                if (acquired != null) {
                    return acquired(missile, acquired);
                }
            }
        }
        return relayOrMemory(context, missile);
    }

    private RVP_GuidanceIntent acquired(RVP_MissileEntity missile, Entity target) {
        // Storing the target and marking the catch sends the next evaluation down the revalidation
        // branch.
        missile.setTargetEntity(target);
        missile.markAutonomousSeekerCatch();
        return RVP_GuidanceIntent.entity(target, false, 1.0D, type());
    }

    private RVP_GuidanceIntent relayOrMemory(RVP_GuidanceRuntimeContext context, RVP_MissileEntity missile) {
        // Relay only needs the designated entity to pass allowsTarget, not the infrared-candidate
        // check, so radar relay can guide onto targets the infrared seeker would reject.
        if (!missile.hasSmokeBreakLock()
            && !missile.isSeekerShutOff()
            && !missile.isJamGracePeriodActive()
            && missile.rvp$hasAirRadarRelaySupport()) {
            Entity designated = missile.rvp$getActiveSeekerDesignatedTargetEntity();
            if (RVP_AirSeekerPolicy.allowsTarget(designated)) {
                missile.setTargetEntity(designated);
                return RVP_GuidanceIntent.entity(designated, false, 1.0D, type());
            }
        }
        missile.loseAutonomousSeekerTarget();
        // When there is no relay, the catch is dropped and the memory point is chosen in this
        // order: the smoke inertial point under a smoke break lock, then the target position, then
        // the last guidance position. That point is used only if inertial guidance is enabled or a
        // smoke lock is active; otherwise the intent fails.
        Vec3 memory = missile.hasSmokeBreakLock() && missile.getSmokeInertialPoint() != null
            ? missile.getSmokeInertialPoint()
            : missile.getTargetPos() != null ? missile.getTargetPos() : missile.getLastGuidancePos();
        return memory != null && (context.active().enableInertialGuidance() || missile.hasSmokeBreakLock())
            ? RVP_GuidanceIntent.point(memory, false, 1.0D, type())
            : RVP_GuidanceIntent.failed(type());
    }
}
