/*
 * Logs at debug level where a lead solve started and what it produced. A single static timestamp
 * shared by every caller limits this to one line per INTERVAL_MS across all weapons, not one per
 * weapon. Null stations, target or solution print as placeholders instead of failing.
 */
package org.zenmerio.rvp.debug;

import com.mojang.logging.LogUtils;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.zenmerio.rvp.client.lead.RVP_LeadSolution;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Debug trace of where shots and lead solutions start from. Lines go to the debug log, at most one
 * a second, so a held trigger does not flood it.
 */
public final class RVP_WeaponOriginDebug {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long INTERVAL_MS = 1000L;
    /**
     * Long.MIN_VALUE marks "never logged", so the first call always passes; it is tested on its
     * own because now minus Long.MIN_VALUE would overflow.
     */
    private static long lastLeadNoteMs = Long.MIN_VALUE;

    private RVP_WeaponOriginDebug() {
    }

    /** Notes one lead solve: the controlling and launching stations, the origin and the result. */
    public static void noteLeadSolution(WeaponUnit controlUnit, WeaponUnit launchUnit, Entity target,
            Vec3 shooterPos, RVP_LeadSolution solution) {
        // Returning before the timestamp is read keeps a disabled logger from using up the
        // one-per-second slot.
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (lastLeadNoteMs != Long.MIN_VALUE && now - lastLeadNoteMs < INTERVAL_MS) {
            return;
        }
        lastLeadNoteMs = now;
        LOGGER.debug("[RVP][WeaponOrigin] lead control={} launch={} target={} origin={} lead={} tti={}",
                controlUnit == null ? "null" : controlUnit.getId(),
                launchUnit == null ? "null" : launchUnit.getId(),
                target == null ? "null" : target.m_19879_(),
                shooterPos,
                solution == null ? "none" : solution.leadWorldPos(),
                solution == null ? "-" : String.format(java.util.Locale.ROOT, "%.1f", solution.timeToImpact()));
    }
}
