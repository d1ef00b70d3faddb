/*
 * Holds one process-wide volatile flag for the virtual missile log, so a change from setEnabled is
 * seen by the server thread. The start value is read once: rvp.debug is split on commas, and each
 * name is trimmed and compared without case, so " Virtual_Missile ,x" turns it on.
 */
package org.zenmerio.rvp.virtualflight.server;

import java.util.Arrays;
import java.util.Locale;

/**
 * Debug logging of the virtual missile flight. On at start when the system property rvp.debug
 * lists virtual_missile (e.g. -Drvp.debug=virtual_missile); setEnabled changes it while running.
 */
public final class RVP_VirtualMissileDebug {
    private static volatile boolean enabled = Arrays.stream(System.getProperty("rvp.debug", "").split(","))
            .anyMatch(name -> name.trim().toLowerCase(Locale.ROOT).equals("virtual_missile"));

    private RVP_VirtualMissileDebug() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }
}
