/*
 * Tracks one projectile's guidance phase, which starts in MAIN and moves once to TERMINAL when the
 * terminal data's start conditions match. update() ignores later calls after the switch, and
 * restore() reloads a saved phase, defaulting to MAIN. resolveEffectiveConfig() can keep serving
 * the MAIN config while a terminal seeker has not yet captured.
 */
package org.zenmerio.rvp.guidance;

import org.zenmerio.rvp.weapon.data.RVP_TerminalGuidanceData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

public final class RVP_GuidancePhaseState {
    private RVP_GuidancePhase phase = RVP_GuidancePhase.MAIN;

    public RVP_GuidancePhase phase() {
        return this.phase;
    }

    public boolean isTerminal() {
        return this.phase == RVP_GuidancePhase.TERMINAL;
    }

    public RVP_GuidanceActiveConfig resolveEffectiveConfig(
        RVP_WeaponData weapon,
        boolean terminalSeekerCaptured
    ) {
        // While an IR, ARH or ARM terminal seeker that retains main guidance has not captured, the
        // MAIN config stays in force even though the phase is already TERMINAL.
        RVP_GuidancePhase effectivePhase = !terminalSeekerCaptured && usesTerminalSeekerHandoff(weapon)
            ? RVP_GuidancePhase.MAIN
            : this.phase;
        return RVP_GuidanceModelResolver.resolveActive(weapon, effectivePhase);
    }

    /**
     * True only in the TERMINAL phase, with terminal data that retains main guidance until capture
     * and a seeker type of IR, ARH or ARM.
     */
    public boolean usesTerminalSeekerHandoff(RVP_WeaponData weapon) {
        if (!this.isTerminal() || weapon == null) {
            return false;
        }
        RVP_TerminalGuidanceData terminal = weapon.getGuidanceData().getTerminalGuidance();
        if (terminal == null || !terminal.isRetainMainGuidanceUntilCapture()) {
            return false;
        }
        switch (terminal.getGuidanceType()) {
            case IR:
            case ARH:
            case ARM:
                return true;
            default:
                return false;
        }
    }

    public void restore(RVP_GuidancePhase savedPhase) {
        this.phase = savedPhase == null ? RVP_GuidancePhase.MAIN : savedPhase;
    }

    /**
     * One-way switch: returns true only on the call that moves MAIN to TERMINAL; later calls and
     * missing data return false.
     */
    public boolean update(
        RVP_TerminalGuidanceData terminal,
        RVP_GuidanceTransitionContext context
    ) {
        if (this.phase == RVP_GuidancePhase.TERMINAL
            || terminal == null
            || context == null
            || !matches(terminal, context)) {
            return false;
        }
        this.phase = RVP_GuidancePhase.TERMINAL;
        return true;
    }

    /**
     * Each condition that is null is skipped, and a negative distance always fails a set limit.
     * For example, start tick 40 and start distance 2000 pass at tick 50 with distance 1500, but
     * fail at tick 30 or with distance -1.
     */
    public static boolean matches(
        RVP_TerminalGuidanceData terminal,
        RVP_GuidanceTransitionContext context
    ) {
        if (terminal == null || context == null) {
            return false;
        }
        Integer startTick = terminal.getGuidanceStartTick();
        if (startTick != null && context.tick() < startTick) {
            return false;
        }
        Float maximumDistance = terminal.getGuidanceStartDist();
        if (maximumDistance != null && (
            context.targetDistance() < 0.0
                || context.targetDistance() > maximumDistance
        )) {
            return false;
        }
        Float maximumHorizontalDistance = terminal.getGuidanceStartHorizontalDist();
        if (maximumHorizontalDistance != null && (
            context.targetHorizontalDistance() < 0.0
                || context.targetHorizontalDistance() > maximumHorizontalDistance
        )) {
            return false;
        }
        return true;
    }
}
