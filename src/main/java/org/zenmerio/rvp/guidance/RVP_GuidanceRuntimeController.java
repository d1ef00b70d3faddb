/*
 * Runs one guidance step for a projectile and returns true only when an intent is applied. A
 * jammed projectile skips guidance, and off the m_5776_() side it gets a deflection instead.
 * Otherwise the phase is advanced first, then the active config is resolved, and a pending
 * terminal seeker handoff is attempted. The step is then gated by the config's tick range, by a
 * destroyed fire-control system for FCS-dependent types, and by a registered source. An optional
 * resolver replaces both the handoff acquisition and the source evaluation. A failed intent can
 * fall back to the last guidance point when inertial guidance is enabled.
 */
package org.zenmerio.rvp.guidance;

import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.dircm.RVP_JamDeflectionHelper;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.guidance.runtime.RVP_RuntimeTerminalSeekerHandoff;
import org.zenmerio.rvp.vehicle.RVP_FcsState;
import org.zenmerio.rvp.weapon.data.RVP_GuidanceData;
import org.zenmerio.rvp.weapon.data.RVP_Range;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

public final class RVP_GuidanceRuntimeController {
    private RVP_GuidanceRuntimeController() {
    }

    public static boolean tick(RVP_BaseBullet projectile) {
        return tick(projectile, null);
    }

    public static boolean tick(
        RVP_BaseBullet projectile,
        Function<RVP_GuidanceRuntimeContext, RVP_GuidanceIntent> resolver
    ) {
        if (projectile.dircmJammed) {
            if (!projectile.m_9236_().m_5776_()) {
                RVP_JamDeflectionHelper.applyDeflection(projectile);
            }
            return false;
        }

        RVP_WeaponData weapon = projectile.getRvpData();
        if (weapon == null) {
            return false;
        }
        RVP_GuidanceData data = weapon.getGuidanceData();
        // The phase is updated before the config is resolved, so a switch to TERMINAL takes effect
        // in the same tick.
        updatePhase(projectile);
        RVP_GuidanceActiveConfig active =
            RVP_GuidanceModelResolver.resolveActive(data, projectile
                .getGuidancePhaseState()
                .phase());
        RVP_GuidanceIntent precomputedIntent = null;

        // The previous target entity and point are saved because acquisition may overwrite them;
        // if it fails they are restored and the config falls back through resolveEffectiveConfig,
        // which keeps MAIN until capture.
        if (projectile.isTerminalSeekerHandoffPending()) {
            Entity previousTarget = projectile.getTargetEntity();
            Vec3 previousPoint = projectile.getTargetPos();
            RVP_GuidanceRuntimeContext terminalContext =
                new RVP_GuidanceRuntimeContext(projectile, weapon, active);
            precomputedIntent = resolver == null
                ? RVP_RuntimeTerminalSeekerHandoff.acquire(terminalContext)
                : resolver.apply(terminalContext);
            // Acquisition may have removed the projectile, per m_213877_(), and then nothing more
            // is done.
            if (projectile.m_213877_()) {
                return false;
            }
            if (precomputedIntent.success()) {
                projectile.markTerminalSeekerCaptured();
            } else {
                projectile.setTargetEntity(previousTarget);
                projectile.setGuidanceTargetPos(previousPoint);
                active = projectile.getGuidancePhaseState().resolveEffectiveConfig(
                    weapon,
                    projectile.hasTerminalSeekerCaptured()
                );
            }
        }

        // Stage name and source type are recorded before the gates below, so they reflect the
        // phase even on ticks where guidance does not run.
        projectile.setActiveStageName(projectile.getGuidancePhaseState().phase().name());
        projectile.setActiveSourceType(active.guidanceType());
        RVP_Range<Integer> tickRange = active.tickRange();
        // A null tick range means no limit; outside the range guidance is skipped for this tick.
        if (tickRange != null && !tickRange.contains(projectile.getFlightTickCount())) {
            return false;
        }

        if (fcsBlocksGuidance(projectile, active.guidanceType())) return false;

        RVP_RuntimeGuidanceSource source = RVP_RuntimeGuidanceSourceRegistry.get(active.guidanceType());
        if (source == null) {
            return false;
        }

        RVP_GuidanceRuntimeContext context =
            new RVP_GuidanceRuntimeContext(projectile, weapon, active);
        // A successful handoff intent is reused instead of evaluating the source a second time.
        RVP_GuidanceIntent intent = precomputedIntent != null && precomputedIntent.success()
            ? precomputedIntent
            : resolver == null ? source.evaluate(context) : resolver.apply(context);
        // When the source fails, an enabled inertial mode steers to the last stored guidance
        // point; with no stored point the step fails.
        if (!intent.success() && active.enableInertialGuidance()) {
            Vec3 inertialPoint = projectile.getLastGuidancePos();
            if (inertialPoint != null) {
                intent = RVP_GuidanceIntent.point(
                    inertialPoint,
                    false,
                    1.0D,
                    active.guidanceType()
                );
            }
        }
        if (!intent.success()) {
            return false;
        }
        return RVP_GuidanceRuntimeMath.applyIntent(context, intent);
    }

    /**
     * The five types that depend on the shooter vehicle's fire control: LH, SALH, LBR, SACLOS and
     * SARH.
     */
    static boolean isFcsDependentGuidance(RVP_EnumGuidanceType guidanceType) {
        return guidanceType == RVP_EnumGuidanceType.LH
            || guidanceType == RVP_EnumGuidanceType.SALH
            || guidanceType == RVP_EnumGuidanceType.LBR
            || guidanceType == RVP_EnumGuidanceType.SACLOS
            || guidanceType == RVP_EnumGuidanceType.SARH;
    }

    private static boolean fcsBlocksGuidance(
        RVP_BaseBullet projectile, RVP_EnumGuidanceType guidanceType
    ) {
        return isFcsDependentGuidance(guidanceType)
            && RVP_FcsState.isDestroyed(projectile.getShooterVehicle());
    }

    /**
     * Does nothing when data is missing, the projectile is jammed, no terminal guidance is
     * configured, or the phase is already TERMINAL.
     */
    public static void updatePhase(RVP_BaseBullet projectile) {
        RVP_WeaponData weapon = projectile.getRvpData();
        if (weapon == null || projectile.dircmJammed) {
            return;
        }

        RVP_GuidanceData data = weapon.getGuidanceData();
        if (data.getTerminalGuidance() == null
            || projectile.getGuidancePhaseState().isTerminal()) {
            return;
        }
        // GPS with an active preset ballistic profile switches only when a target exists, the
        // f_82480_ component of m_20184_() is not positive, and the terminal config's track limits
        // allow steering to the target.
        if (data.getGuidanceType() == RVP_EnumGuidanceType.GPS
            && RVP_PresetBallisticProfile.of(data).active()) {
            Vec3 target = RVP_GuidanceTransitionContext.resolveTarget(projectile);
            RVP_GuidanceActiveConfig terminal = RVP_GuidanceModelResolver.resolveActive(
                data,
                RVP_GuidancePhase.TERMINAL
            );
            boolean canSteer = target != null
                && projectile.m_20184_().f_82480_ <= 0.0
                && RVP_GuidanceRuntimeGeometry.passesTrackLimits(
                    projectile,
                    target,
                    terminal
                );
            updatePhase(
                projectile.getGuidancePhaseState(),
                data,
                RVP_GuidanceTransitionContext.from(projectile),
                projectile.getColdLaunchTimeTick(),
                weapon.getResolvedIgnitionDelayTick(),
                projectile.hasPresetProfileInitialized(),
                canSteer
            );
            return;
        }
        projectile.getGuidancePhaseState().update(
            data.getTerminalGuidance(),
            RVP_GuidanceTransitionContext.from(projectile)
        );
    }

    /**
     * Preset GPS profiles must clear the launch window, be initialized and be able to steer before
     * the terminal conditions are tested; other profiles go straight to the state's update.
     */
    static boolean updatePhase(
        RVP_GuidancePhaseState state,
        RVP_GuidanceData data,
        RVP_GuidanceTransitionContext context,
        int coldLaunchTick,
        int ignitionDelayTick,
        boolean presetInitialized,
        boolean terminalCanSteerToImpact
    ) {
        boolean preset = data.getGuidanceType() == RVP_EnumGuidanceType.GPS
            && RVP_PresetBallisticProfile.of(data).active();
        if (preset) {
            if (shouldDeferPresetTerminalTransition(
                data,
                context.tick(),
                coldLaunchTick,
                ignitionDelayTick
            )) {
                return false;
            }
            if (!presetInitialized || !terminalCanSteerToImpact) {
                return false;
            }
        }
        return state.update(data.getTerminalGuidance(), context);
    }

    /**
     * The launch window is the larger of the cold launch and ignition delays, with negatives read
     * as 0. For example, cold launch 10 and ignition 25 defer at flight tick 20 and stop deferring
     * at tick 25; non-preset profiles never defer.
     */
    static boolean shouldDeferPresetTerminalTransition(
        RVP_GuidanceData data,
        int flightTick,
        int coldLaunchTick,
        int ignitionDelayTick
    ) {
        if (data == null
            || data.getTerminalGuidance() == null
            || !RVP_PresetBallisticProfile.of(data).active()) {
            return false;
        }
        int launchWindow = Math.max(
            Math.max(coldLaunchTick, 0),
            Math.max(ignitionDelayTick, 0)
        );
        return Math.max(flightTick, 0) < launchWindow;
    }
}
