/*
 * Lets run install a damage factor for the current thread only while its action runs, and lets
 * current read it back; afterwards it restores any outer factor from a nested call, or clears the
 * slot if none was set.
 */
package org.zenmerio.rvp.weapon.effects;

import org.zenmerio.rvp.weapon.data.RVP_DamageFactor;

public final class RVP_ExplosionDamageFactor {
    private static final ThreadLocal<RVP_DamageFactor> FACTOR = new ThreadLocal<>();

    private RVP_ExplosionDamageFactor() {
    }

    public static RVP_DamageFactor current() {
        return FACTOR.get();
    }

    public static void run(RVP_DamageFactor factor, Runnable action) {
        RVP_DamageFactor previous = FACTOR.get();
        FACTOR.set(factor);
        try {
            action.run();
        } finally {
            if (previous == null) {
                FACTOR.remove();
            } else {
                FACTOR.set(previous);
            }
        }
    }
}
