/*
 * Holds a vehicle's loiter orbit as an immutable record, with DISABLED as the default for vehicles
 * that have none.
 */
package org.zenmerio.rvp.config;

/** Loiter orbit of a vehicle: radius and altitude offset in blocks, and whether it starts on takeoff. */
public record RVP_LoiterConfig(boolean enabled, double radius, double altitudeOffset, boolean autoOnTakeoff) {
    /**
     * DISABLED has enabled false, so its radius and offset are never used as an orbit.
     */
    public static final RVP_LoiterConfig DISABLED = new RVP_LoiterConfig(false, 120.0, 40.0, false);

    /** Enabled with a positive radius. */
    public boolean isConfigured() {
        // A radius of 0 or below counts as unconfigured even when enabled is true.
        return enabled && radius > 0.0;
    }
}
