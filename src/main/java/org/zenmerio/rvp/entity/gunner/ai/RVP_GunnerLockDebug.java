/*
 * Writes why a gunner's vehicle has no target, and only while the gunner debug flag is on. A
 * shared per-vehicle timestamp throttles the output so a gunner stuck without a target cannot
 * flood the log every tick.
 */
package org.zenmerio.rvp.entity.gunner.ai;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.zenmerio.rvp.debug.RVP_DebugFlags;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Gunner lock diagnostics, written while RVP_DebugFlags.GUNNER is on: at most one line per
 * vehicle every 100 game ticks.
 */
public final class RVP_GunnerLockDebug {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long INTERVAL_TICK = 100L;
    /**
     * Weak keys let a removed vehicle's last log time disappear along with it. The map is touched
     * only inside the synchronized method, since WeakHashMap is not thread-safe.
     */
    private static final Map<AbstractVehicle, Long> LAST = new WeakHashMap<>();

    private RVP_GunnerLockDebug() {
    }

    public static synchronized void logNoTarget(AbstractVehicle vehicle, String detail) {
        if (!RVP_DebugFlags.GUNNER.isEnabled() || vehicle == null) {
            return;
        }
        // Uses the game time of the vehicle's level. A vehicle with no entry logs at once.
        long now = vehicle.m_9236_().m_46467_();
        Long last = LAST.get(vehicle);
        // Example: a line logged at tick 1000 keeps the next one back until tick 1100.
        if (last != null && now - last < INTERVAL_TICK) {
            return;
        }
        LAST.put(vehicle, now);
        LOGGER.info("[RVP-Gunner-Lock] vehicle={} #{} no target: {}", vehicle.getVehicleId(), vehicle.m_19879_(), detail);
    }
}
