/*
 * Holds recent damage numbers for rendering in a static list capped at 64. add appends an entry
 * with its time and a random drift, entries exposes the live list, and prune drops entries that
 * have outlived LIFETIME_MS.
 */
package org.zenmerio.rvp.client.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Bounded client-side damage-number events.
 */
public final class RVP_DamageNumberState {
    public static final long LIFETIME_MS = 1_100L;
    public static final double RISE_BLOCKS = 0.9D;
    private static final int MAX_ENTRIES = 64;

    /**
     * drift is drawn from [-1, 1).
     */
    public record Entry(Vec3 pos, float amount, long bornMs, double drift) {
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();

    private RVP_DamageNumberState() {
    }

    public static void add(double x, double y, double z, float amount) {
        // Non-positive amounts and non-finite coordinates are ignored.
        if (amount <= 0.0F || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
        ENTRIES.add(new Entry(new Vec3(x, y, z), amount, System.currentTimeMillis(), Math.random() * 2.0D - 1.0D));
        while (ENTRIES.size() > MAX_ENTRIES) ENTRIES.remove(0);
    }

    public static List<Entry> entries() {
        // Returns the mutable backing list itself, not a copy.
        return ENTRIES;
    }

    public static void prune(long nowMs) {
        // An entry born at 1000 ms is kept at 2100 (age 1100) and removed at 2101.
        ENTRIES.removeIf(entry -> nowMs - entry.bornMs() > LIFETIME_MS);
    }

    public static void clear() {
        ENTRIES.clear();
    }
}
