package org.zenmerio.rvp.uav;

/** Whether UAVs use the shared fixed-wing flight logic. */
public final class RVP_UavFlightOptions {
    /**
     * A compile-time constant; changing it requires recompiling the classes that read it.
     */
    public static final boolean USE_SHARED_FIXED_WING_FLIGHT = false;

    private RVP_UavFlightOptions() {}
}
