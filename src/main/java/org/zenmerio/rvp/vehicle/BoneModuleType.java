/*
 * Lists the module kinds a structure bone can carry and maps their config names onto them,
 * ignoring case and surrounding spaces.
 */
package org.zenmerio.rvp.vehicle;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Modules a structure bone can carry. A *_DAMAGED constant is the light stage of the module before
 * it; the plain constant is the module lost. The ordinal is part of the hit-replay wire format, so
 * the order never changes.
 */
public enum BoneModuleType {
    BARREL,
    BARREL_DAMAGED,
    TURRET_TRAVERSE,
    TURRET_TRAVERSE_DAMAGED,
    ENGINE,
    ENGINE_DAMAGED,
    MAINTENANCE,
    FCS,
    RADAR,
    IRST,
    EODAS,
    DIRCM,
    COUNTERMEASURE,
    APS,
    JAMMER,
    ECM_ACTIVE,
    ECM_PASSIVE,
    TRACK,
    ERA;

    /** The JSON name, e.g. "turret_traverse"; null for an unknown or blank name. */
    public static @Nullable BoneModuleType byName(@Nullable String name) {
        if (name == null || name.isBlank()) return null;
        try {
            // Trims and upper-cases with the root locale, so names parse the same under any
            // default locale. For example, " Ecm_Active " gives ECM_ACTIVE.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
