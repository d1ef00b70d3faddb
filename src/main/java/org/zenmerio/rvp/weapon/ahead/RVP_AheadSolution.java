/*
 * Holds the burst distance in metres programmed into an AHEAD round; only a positive distance
 * counts as solved.
 */
package org.zenmerio.rvp.weapon.ahead;

/**
 * An AHEAD fire-control solution: the burst distance (metres) programmed into the round. Valid
 * once a positive distance has been solved; until then the HUD shows it as pending.
 */
public record RVP_AheadSolution(int programmedDistanceMeters) {
    public boolean isValid() {
        return programmedDistanceMeters > 0;
    }
}
