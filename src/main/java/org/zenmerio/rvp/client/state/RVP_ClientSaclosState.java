/*
 * Two static flags for the local SACLOS guidance; set writes both together and clear resets both
 * to false.
 */
package org.zenmerio.rvp.client.state;

/**
 * The local operator's SACLOS guidance: whether a missile is being guided and whether the
 * designating laser is on.
 */
public final class RVP_ClientSaclosState {
    private static boolean guiding;
    private static boolean laserEnabled;

    private RVP_ClientSaclosState() {
    }

    /**
     * Both flags are overwritten at once, so a caller must pass the current value of each.
     */
    public static void set(boolean guidingMissile, boolean laserOn) {
        guiding = guidingMissile;
        laserEnabled = laserOn;
    }

    public static boolean isGuiding() {
        return guiding;
    }

    public static boolean isLaserEnabled() {
        return laserEnabled;
    }

    public static void clear() {
        guiding = false;
        laserEnabled = false;
    }
}
