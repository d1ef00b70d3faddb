/*
 * Runs /rvpwilsonmach through the host and inspects the log lines it produces. A valid call must
 * send a visual-effect packet to the nearby player and reply with a ground sample. A radius below
 * the argument's lower bound must produce a single error line and nothing sent.
 */
package org.zenmerio.rvp.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.HostLog;
import standin.StandInHost;

class RVP_ShockwaveDebugCommandsTest {
    /**
     * The log is cleared before each command, so the returned lines belong to that command alone.
     */
    private static List<String> run(String command) {
        StandInHost host = StandInHost.get();
        HostLog.clear();
        host.command(command);
        return HostLog.lines();
    }

    @Test
    void samplesTheGroundRepliesAndPublishesToThePlayerNearby() {
        List<String> lines = run("/rvpwilsonmach ~ ~ ~ 16");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[packet S2C -> Dev]") && l.contains("S2CVisualEffectEvent")), lines::toString);
        // The reply gives the ground height as -60.0, the same y the second test passes.
        assertTrue(lines.stream().anyMatch(l -> l.contains("GROUND") && l.contains("=-60.0")), lines::toString);
    }

    @Test
    void radiusOutsideTheParserBoundsIsRefusedBeforeAnythingIsSent() {
        List<String> lines = run("/rvpwilsonmach 0 -60 0 0.05");
        // Only the error line appears, so no packet left before the parser refused the 0.05
        // radius.
        assertEquals(1, lines.size(), lines::toString);
        assertTrue(lines.get(0).startsWith("[error]") && lines.get(0).contains("must not be less than 0.1"), lines::toString);
    }
}
