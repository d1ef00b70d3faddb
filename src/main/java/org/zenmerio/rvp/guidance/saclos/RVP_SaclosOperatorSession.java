/*
 * Holds the point each operator designates and the wall-clock time it was set, in one static map
 * keyed by operator UUID. setDesignation writes or removes an entry, designation and
 * activeDesignations return entries only when they are recent enough, and clear and clearAll
 * remove them. Reads never prune the map: a stale entry stays until it is replaced or cleared, and
 * is simply no longer returned.
 */
package org.zenmerio.rvp.guidance.saclos;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The laser spot each SACLOS operator (player or gunner) designates, with the time it was last
 * updated. A designation is switched off, or dropped with its operator.
 */
public final class RVP_SaclosOperatorSession {
    private record Designation(Vec3 point, long updatedMs) {
    }

    /**
     * A concurrent map, so it can be read and written from several threads without extra locking.
     */
    private static final Map<UUID, Designation> DESIGNATIONS = new ConcurrentHashMap<>();

    private RVP_SaclosOperatorSession() {
    }

    /**
     * Enabled with a point stores it as of now; disabled or without a point removes it.
     */
    public static void setDesignation(UUID operator, boolean enabled, @Nullable Vec3 point) {
        if (operator == null) {
            return;
        }
        if (!enabled || point == null) {
            DESIGNATIONS.remove(operator);
        } else {
            // Each store restarts the freshness clock, so an operator must keep sending points to
            // stay active.
            DESIGNATIONS.put(operator, new Designation(point, System.currentTimeMillis()));
        }
    }

    /**
     * The operator's point when updated within the last freshMs milliseconds, else null.
     */
    @Nullable
    public static Vec3 designation(UUID operator, long freshMs) {
        Designation designation = operator == null ? null : DESIGNATIONS.get(operator);
        // The freshness bound is inclusive. A point stored at 5000 ms is still returned at 6000 ms
        // with freshMs 1000, and null from 6001 ms.
        return designation != null && System.currentTimeMillis() - designation.updatedMs() <= freshMs ? designation.point() : null;
    }

    /**
     * Every designation updated within the last freshMs milliseconds.
     */
    public static Map<UUID, Vec3> activeDesignations(long freshMs) {
        long now = System.currentTimeMillis();
        // A separate map is returned, so callers may keep or change it without touching the store.
        Map<UUID, Vec3> active = new LinkedHashMap<>();
        DESIGNATIONS.forEach((operator, designation) -> {
            if (now - designation.updatedMs() <= freshMs) {
                active.put(operator, designation.point());
            }
        });
        return active;
    }

    public static void clear(UUID operator) {
        if (operator != null) {
            DESIGNATIONS.remove(operator);
        }
    }

    public static void clearAll() {
        DESIGNATIONS.clear();
    }
}
