/*
 * Maps a display's backend string to one of two model backends. The parse never fails, so an
 * unknown, blank or misspelt value selects VEHICLE.
 */
package org.zenmerio.rvp.client.resource.vehicle;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Which model code draws a display: the vehicle mod's own (VEHICLE) or this mod's (RVP), chosen by
 * a display's "backend" value.
 */
public enum RVP_BedrockBackend {
    VEHICLE,
    RVP;

    /** "rvp" in any case picks RVP; anything else, or nothing, the vehicle mod's. */
    public static RVP_BedrockBackend fromString(@Nullable String backend) {
        // The value is trimmed first, so " RVP " also counts.
        return backend != null && "rvp".equals(backend.trim().toLowerCase(Locale.ROOT)) ? RVP : VEHICLE;
    }
}
