/*
 * Gates a family of info-level log lines on a flag read once from a system property when the class
 * loads; each note method checks that flag first, so with it off a call costs only the branch.
 * Callers of the follow-parent rotation reset report entry, an empty list, missing parts or groups
 * and each before and after rotation, while getIntervalTicks and dumpVehicleSnapshot let a caller
 * log every part of a vehicle at a fixed tick period.
 */
package org.zenmerio.rvp.debug;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;

/**
 * Hitbox debug log: what the follow-parent rotation reset does to each part, and periodic part
 * snapshots of the vehicle. Off unless -Drvp.debug names "hitbox" (the RVP_DebugFlags list).
 */
public final class RVP_HitboxDebug {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The property is split on commas and each name is trimmed and lower-cased, so
     * "-Drvp.debug=foo, HITBOX" turns this on and an unset property matches nothing. It is read
     * only here, so changing the property at run time has no effect.
     */
    private static final boolean ENABLED = Arrays.stream(System.getProperty("rvp.debug", "").split(","))
            .anyMatch(name -> name.trim().toLowerCase(Locale.ROOT).equals("hitbox"));
    /** Ticks between periodic snapshots. */
    private static final int INTERVAL_TICKS = 20;

    private RVP_HitboxDebug() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static int getIntervalTicks() {
        return INTERVAL_TICKS;
    }

    public static void noteEmptyConfig(String unitId) {
        if (ENABLED) LOGGER.info("[hitbox] {}: follow-parent list is empty", unitId);
    }

    public static void noteUpdateEnter(String unitId, List<String> partIds) {
        if (ENABLED) LOGGER.info("[hitbox] {}: resetting {}", unitId, partIds);
    }

    public static void notePartMissing(String partId) {
        if (ENABLED) LOGGER.info("[hitbox] part {} not found", partId);
    }

    public static void noteGroupMissing(String partId) {
        if (ENABLED) LOGGER.info("[hitbox] part {} has no structure group or base rotation", partId);
    }

    public static void noteReset(String partId, String before, String after) {
        if (ENABLED) LOGGER.info("[hitbox] part {} rotation {} -> {}", partId, before, after);
    }

    /** Logs each part's id, health and detached state; a null vehicle logs that there is none. */
    public static void dumpVehicleSnapshot(String reason, AbstractVehicle vehicle) {
        if (!ENABLED) return;
        if (vehicle == null) {
            LOGGER.info("[hitbox] {}: no vehicle", reason);
            return;
        }
        // One line per part, each tagged with the caller's reason and the vehicle's entity id so
        // lines from several vehicles can be told apart.
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            LOGGER.info("[hitbox] {}: {} part {} health {}/{} detached {}", reason, vehicle.m_19879_(), part.getId(),
                    part.getHealth(), part.getMaxHealth(), part.isDetached());
        }
    }
}
