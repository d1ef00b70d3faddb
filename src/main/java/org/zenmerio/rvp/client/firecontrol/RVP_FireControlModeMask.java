/*
 * Turns a mode name into one of three single-bit flags that combine by bitwise OR into a mask.
 */
package org.zenmerio.rvp.client.firecontrol;

import java.util.Locale;

/** Mode bits shared by the fire-control modes. */
public final class RVP_FireControlModeMask {
    public static final int STABLE = 1;
    public static final int SEMI_AUTO = 2;
    public static final int OFF = 4;
    public static final int ALL = STABLE | SEMI_AUTO | OFF;

    private RVP_FireControlModeMask() {
    }

    /**
     * Case and surrounding whitespace are ignored; null or an unknown name gives 0, with no bits
     * set.
     */
    public static int parse(String mode) {
        if (mode == null) return 0;
        return switch (mode.trim().toUpperCase(Locale.ROOT)) {
            case "AUTO" -> STABLE;
            case "SEMI" -> SEMI_AUTO;
            case "MANUAL" -> OFF;
            default -> 0;
        };
    }
}
