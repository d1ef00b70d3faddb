/*
 * Routes client state-machine trace lines to their own named log4j logger at debug level, tagged
 * [RVP][IR-HMS] for the IR seeker and HMD.
 */
package org.zenmerio.rvp.client.debug;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Debug lines of the client state machines, at debug level so they stay out of a normal log. */
public final class RVP_DebugStateLogs {
    private static final Logger LOGGER = LogManager.getLogger("ywzj_rvp/state");

    private RVP_DebugStateLogs() {
    }

    /** IR seeker and HMD transitions. */
    public static void logIrHms(String message) {
        LOGGER.debug("[RVP][IR-HMS] {}", message);
    }
}
