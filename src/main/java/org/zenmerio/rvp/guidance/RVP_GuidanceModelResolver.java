/*
 * Builds the RVP_GuidanceActiveConfig for a phase from a weapon's guidance data. Only the guidance
 * type and the altitude range can differ between phases; every other field comes from the main
 * data in both phases. A type missing at both levels resolves to NONE, so callers always get a
 * non-null type.
 */
package org.zenmerio.rvp.guidance;

import org.zenmerio.rvp.weapon.data.RVP_GuidanceData;
import org.zenmerio.rvp.weapon.data.RVP_TerminalGuidanceData;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

/**
 * Resolves the settings of a guidance phase. TERMINAL takes the terminal block's type and altitude
 * range over the main ones; everything the terminal block does not set is inherited from MAIN.
 */
public final class RVP_GuidanceModelResolver {
    private RVP_GuidanceModelResolver() {
    }

    public static RVP_GuidanceActiveConfig resolveActive(RVP_WeaponData weapon, RVP_GuidancePhase phase) {
        return resolveActive(weapon.getGuidanceData(), phase);
    }

    public static RVP_GuidanceActiveConfig resolveActive(RVP_GuidanceData data, RVP_GuidancePhase phase) {
        // For MAIN the terminal block is ignored even when the data has one; for TERMINAL with no
        // block the result equals the MAIN config.
        RVP_TerminalGuidanceData terminal = phase == RVP_GuidancePhase.TERMINAL ? data.getTerminalGuidance() : null;
        // Example: main IR with a terminal ARH block gives ARH in TERMINAL, while a terminal block
        // with a null type falls back to IR.
        RVP_EnumGuidanceType type = terminal != null && terminal.getGuidanceType() != null
                ? terminal.getGuidanceType() : data.getGuidanceType();
        return new RVP_GuidanceActiveConfig(
                type == null ? RVP_EnumGuidanceType.NONE : type,
                data.getGuidanceTickRange(),
                data.isEnableInertialGuidance(),
                data.getGuidanceTargetDistanceRange(),
                data.getMaxGuidanceAngle(),
                data.getGuidanceScanIntervalTick(),
                data.getActiveRadarActivationRange(),
                data.isSemiCorrectionEnabled(),
                terminal != null && terminal.getGuidanceAltitudeRange() != null
                        ? terminal.getGuidanceAltitudeRange() : data.getGuidanceAltitudeRange());
    }
}
