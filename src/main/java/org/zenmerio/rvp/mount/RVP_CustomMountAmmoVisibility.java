package org.zenmerio.rvp.mount;

/** Computes how many missiles to hide per bundle for a given number of fired rounds. */
public final class RVP_CustomMountAmmoVisibility {
    private RVP_CustomMountAmmoVisibility() {}

    /** Consumes bundles in template order, emptying each bundle before moving to the next. */
    public static int[] sequential(int[] missileCounts, int fired) {
        int[] hidden = new int[missileCounts.length];
        // Negative fired hides nothing and fired beyond the total visible hides everything, so
        // remaining never exceeds what the bundles can give.
        int remaining = clampFired(missileCounts, fired);
        for (int bundle = 0; bundle < missileCounts.length; bundle++) {
            // A negative count is treated as an empty bundle. Example: counts {2, 3}, fired 4
            // gives {2, 2}.
            int hide = Math.min(Math.max(0, missileCounts[bundle]), remaining);
            hidden[bundle] = hide;
            remaining -= hide;
        }
        return hidden;
    }

    /** Consumes bundles one by one in template order and wraps back to the first bundle. */
    public static int[] roundRobin(int[] missileCounts, int fired) {
        int[] hidden = new int[missileCounts.length];
        int remaining = clampFired(missileCounts, fired);
        int next = 0;
        while (remaining > 0) {
            boolean removed = false;
            for (int offset = 0; offset < missileCounts.length; offset++) {
                // An empty array clamps remaining to 0, so this modulo never runs with zero
                // length. Counts {2, 1}, fired 2 gives {1, 1}.
                int bundle = (next + offset) % missileCounts.length;
                if (hidden[bundle] >= missileCounts[bundle]) continue;
                hidden[bundle]++;
                remaining--;
                next = (bundle + 1) % missileCounts.length;
                removed = true;
                break;
            }
            // Stop once every bundle is already fully hidden.
            if (!removed) break;
        }
        return hidden;
    }

    private static int clampFired(int[] missileCounts, int fired) {
        int totalVisible = 0;
        for (int count : missileCounts) totalVisible += Math.max(0, count);
        return Math.max(0, Math.min(fired, totalVisible));
    }
}
