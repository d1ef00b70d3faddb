/*
 * Evaluates seeker-based homing each tick and keeps the lock on the projectile's target entity.
 * Jamming, shutoff, the grace period and smoke fail the intent first. SARH then takes only the
 * radar-lit target; the other types keep a held target that still validates, and otherwise scan
 * for a new one through RVP_RuntimeSeekerSupport on scan ticks. ARH also waits for its activation
 * range and its ECM state, and a catch turns its autonomous seeker on.
 */
package org.zenmerio.rvp.guidance.runtime;

import net.minecraft.world.entity.Entity;

import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_GuidanceActiveConfig;
import org.zenmerio.rvp.guidance.RVP_GuidanceIntent;
import org.zenmerio.rvp.guidance.RVP_GuidanceRuntimeContext;
import org.zenmerio.rvp.guidance.RVP_GuidanceTargetUtil;
import org.zenmerio.rvp.guidance.RVP_RuntimeGuidanceSource;

/**
 * Homing on the projectile's own seeker. IR holds its target and rescans for heat; ARH does the
 * same with radar returns once inside its activation range; SARH rides the target the shooter's
 * radar lights; ARM homes on radar emitters. Scans run on ticks divisible by the scan interval,
 * and never while the seeker is jammed, shut off or blinded by smoke.
 */
public record RVP_RuntimeSeekerGuidanceSource(RVP_EnumGuidanceType type) implements RVP_RuntimeGuidanceSource {
    @Override
    public RVP_GuidanceIntent evaluate(RVP_GuidanceRuntimeContext context) {
        RVP_BaseBullet projectile = context.projectile();
        RVP_GuidanceActiveConfig active = context.active();
        // These checks come before the held-target check, so a jammed seeker fails this tick
        // without clearing its held target.
        if (projectile.dircmJammed || projectile.isSeekerShutOff() || projectile.isJamGracePeriodActive()
                || projectile.hasSmokeBreakLock()) {
            return RVP_GuidanceIntent.failed(type);
        }
        if (type == RVP_EnumGuidanceType.SARH) {
            // SARH never scans or keeps a target of its own; a lit target that fails validation
            // fails the intent.
            Entity lit = RVP_RuntimeSeekerSupport.validateEntity(projectile,
                    RVP_GuidanceTargetUtil.getStrictRadarIlluminatedTarget(projectile), type, active);
            if (lit == null) {
                return RVP_GuidanceIntent.failed(type);
            }
            projectile.setTargetEntity(lit);
            return RVP_GuidanceIntent.entity(lit, false, 1.0D, type);
        }
        // A held target skips the scan interval and the ARH activation and ECM gates, so it is
        // steered on every tick.
        Entity held = RVP_RuntimeSeekerSupport.validateEntity(projectile, projectile.getTargetEntity(), type, active);
        if (held != null) {
            return RVP_GuidanceIntent.entity(held, false, 1.0D, type);
        }
        if (type == RVP_EnumGuidanceType.ARH && !reachedActivation(projectile, active)) {
            return RVP_GuidanceIntent.failed(type);
        }
        // Example: with an interval of 5, scans happen only at flight ticks 0, 5 and 10, and ARH
        // under ECM does not reacquire even on those ticks.
        if (projectile.getFlightTickCount() % active.resolveScanIntervalTick() != 0
                || type == RVP_EnumGuidanceType.ARH && (projectile.ecmActiveNoReacquire || projectile.ecmActiveJamRemainTick > 0)) {
            return RVP_GuidanceIntent.failed(type);
        }
        Entity found = switch (type) {
            case IR -> RVP_RuntimeSeekerSupport.scanInfraredTarget(projectile, active);
            case ARH -> RVP_RuntimeSeekerSupport.scanRadarTarget(projectile, active);
            case ARM -> RVP_RuntimeSeekerSupport.scanRadiatingTarget(projectile, active);
            // SARH has already returned, so any other type gets no scan and fails below.
            default -> null;
        };
        if (found == null) {
            return RVP_GuidanceIntent.failed(type);
        }
        projectile.setTargetEntity(found);
        if (type == RVP_EnumGuidanceType.ARH) {
            // Once the autonomous seeker is on, reachedActivation passes from then on, so later
            // rescans no longer depend on the distance to the point.
            projectile.setAutonomousSeekerOn(true);
            projectile.markAutonomousSeekerCatch();
        }
        return RVP_GuidanceIntent.entity(found, false, 1.0D, type);
    }

    /**
     * The active radar switches on within the activation range of its target point (always with
     * no range set, never without a point).
     */
    private static boolean reachedActivation(RVP_BaseBullet projectile, RVP_GuidanceActiveConfig active) {
        // A range of 0 or less switches the radar on at once.
        if (active.activeRadarActivationRange() <= 0 || projectile.isAutonomousSeekerOn()) {
            return true;
        }
        var point = projectile.getTargetPos() != null ? projectile.getTargetPos() : projectile.getLastGuidancePos();
        // Example: with a range of 2000, a target point 2500 away fails and one 1800 away passes.
        return point != null && projectile.m_20182_().m_82554_(point) <= active.activeRadarActivationRange();
    }
}
