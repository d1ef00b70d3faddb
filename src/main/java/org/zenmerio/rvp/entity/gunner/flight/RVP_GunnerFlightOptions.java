/*
 * Holds one constant flag for the improved fixed-wing gunner AI, set to false.
 */
package org.zenmerio.rvp.entity.gunner.flight;

public final class RVP_GunnerFlightOptions {
    public static final boolean USE_IMPROVED_FIXED_WING_AI = false;

    private RVP_GunnerFlightOptions() {
    }
}
