/*
 * Maps a vehicle to CREWED or UNCREWED, or to empty, from the configured visibility mode and
 * whether the vehicle has passengers.
 */
package org.zenmerio.rvp.server.remotevisibility;

import java.util.Optional;

import org.zenmerio.rvp.config.RVP_CommonConfig;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Which vehicles the mod shows as remote visuals, by the common config's visibility mode: none with
 * OFF, crewed vehicles with TRACKED, every vehicle with ALL.
 */
public final class RVP_RemoteVehicleVisibilityPolicy {
    public enum Kind { CREWED, UNCREWED }

    private RVP_RemoteVehicleVisibilityPolicy() {
    }

    /** The vehicle's kind when the mode shows it; empty when it is not a remote visual. */
    public static Optional<Kind> classify(AbstractVehicle vehicle) {
        RVP_CommonConfig.VisibilityMode mode = RVP_CommonConfig.getRemoteVehicleVisibilityMode();
        // The mode is read before the null check. A null vehicle, or the OFF mode, always gives
        // empty.
        if (vehicle == null || vehicle.m_213877_() || mode == RVP_CommonConfig.VisibilityMode.OFF) {
            return Optional.empty();
        }
        // Any passenger makes the vehicle crewed, so it is shown under both TRACKED and ALL. Only
        // vehicles with no passengers depend on ALL.
        if (!vehicle.m_20197_().isEmpty()) {
            return Optional.of(Kind.CREWED);
        }
        return mode == RVP_CommonConfig.VisibilityMode.ALL ? Optional.of(Kind.UNCREWED) : Optional.empty();
    }
}
