/*
 * Debug switches. Each flag's starting value is read from the rvp.debug property when the enum
 * constants are created, and setEnabled can change it afterwards.
 */
package org.zenmerio.rvp.debug;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Debug log switches. The system property rvp.debug names the ones on at start as a comma list,
 * e.g. -Drvp.debug=shoot_bolt,hitl; setEnabled changes one while running.
 */
public enum RVP_DebugFlags {
    HITL,
    EXPLOSION,
    SHOOT_BOLT,
    CLIENT_STATE,
    GUNNER,
    ECM;

    /**
     * The field is volatile so a change made through setEnabled is seen on other threads. Names
     * are trimmed and lower-cased, so " HITL" also matches, while an unset property yields only an
     * empty name, which turns nothing on.
     */
    private volatile boolean enabled = enabledAtStart().contains(name().toLowerCase(Locale.ROOT));

    private static Set<String> enabledAtStart() {
        return Arrays.stream(System.getProperty("rvp.debug", "").split(","))
                .map(name -> name.trim().toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
