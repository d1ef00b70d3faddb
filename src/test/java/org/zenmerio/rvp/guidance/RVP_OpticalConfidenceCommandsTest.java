/*
 * Runs the /rvp optical formula command on the shared host and checks
 * RVP_OpticalConfidenceRuntime's server and client copies along with the log. Setting a formula
 * must change both copies and send S2COpticalConfidenceFormula. An invalid formula is refused and
 * the old one stays. reset restores RVP_OpticalConfidenceFormula.DEFAULT, and the bare command
 * prints the formula in use.
 */
package org.zenmerio.rvp.guidance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.HostLog;
import standin.StandInHost;

/** /rvp optical formula: shown, set (sent to clients), refused when invalid, reset and scored. */
class RVP_OpticalConfidenceCommandsTest {
    private static boolean logged(String text) {
        return HostLog.lines().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void formulaIsShownChangedSentResetAndScored() {
        StandInHost host = StandInHost.get();
        HostLog.clear();
        host.command("/rvp optical formula set min(v, s)");
        assertEquals("min(v, s)", RVP_OpticalConfidenceRuntime.server().source());
        assertEquals("min(v, s)", RVP_OpticalConfidenceRuntime.client().source());
        assertTrue(logged("S2COpticalConfidenceFormula"), HostLog.lines().toString());
        // With min(v, s) the logged score is min(0.5, 0.25) = 0.250, whichever argument stands for
        // v.
        host.command("/rvp optical formula test 0.5 0.25 1");
        assertTrue(logged("得分 0.250"), HostLog.lines().toString());
        // v + has no right operand, so the formula is refused and min(v, s) stays in force.
        host.command("/rvp optical formula set v +");
        assertTrue(logged("公式无效"));
        assertEquals("min(v, s)", RVP_OpticalConfidenceRuntime.server().source());
        host.command("/rvp optical formula reset");
        assertEquals(RVP_OpticalConfidenceFormula.DEFAULT.source(), RVP_OpticalConfidenceRuntime.server().source());
        host.command("/rvp optical formula");
        assertTrue(logged("当前图像识别公式为 " + RVP_OpticalConfidenceFormula.DEFAULT.source()));
    }
}
