/*
 * Carries the resolved settings of one guidance phase as an immutable record. The track geometry
 * reads the distance range and cone from it, and the seeker sources read the scan interval through
 * the clamping accessor rather than the raw component.
 */
package org.zenmerio.rvp.guidance;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.weapon.data.RVP_Range;

/**
 * The guidance settings in force for one phase (MAIN or TERMINAL), as resolved by
 * RVP_GuidanceModelResolver. maxGuidanceAngle is the full cone in degrees (0 or less: no cone).
 */
public record RVP_GuidanceActiveConfig(
        RVP_EnumGuidanceType guidanceType,
        @Nullable RVP_Range<Integer> tickRange,
        boolean enableInertialGuidance,
        @Nullable RVP_Range<Float> targetDistanceRange,
        float maxGuidanceAngle,
        int scanIntervalTick,
        int activeRadarActivationRange,
        boolean semiCorrectionEnabled,
        @Nullable RVP_Range<Float> altitudeRange
) {
    /**
     * Never below 1, so callers can take the flight tick modulo it.
     */
    public int resolveScanIntervalTick() {
        // A configured interval of 0 or below becomes 1, so every tick is a scan tick; an interval
        // of 5 stays 5 and gives scans on ticks 0, 5 and 10.
        return Math.max(1, scanIntervalTick);
    }
}
