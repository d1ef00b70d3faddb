/*
 * Two guidance phases; the phase state starts in MAIN and only moves to TERMINAL.
 */
package org.zenmerio.rvp.guidance;

public enum RVP_GuidancePhase {
    MAIN,
    TERMINAL;
}
