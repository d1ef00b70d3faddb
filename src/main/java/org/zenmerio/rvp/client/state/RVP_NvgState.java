/*
 * Holds two client-side night-vision toggles, scope and third-person, tied to one vehicle id.
 * Binding a different id switches both off. reset binds -1, so it clears the toggles only when a
 * vehicle was bound.
 */
package org.zenmerio.rvp.client.state;

public final class RVP_NvgState {
    private static boolean scopeEnabled;
    private static boolean thirdPersonEnabled;
    /**
     * -1 means no vehicle is bound.
     */
    private static int boundVehicleId = -1;

    private RVP_NvgState() {}

    public static boolean isScopeEnabled() {
        return scopeEnabled;
    }

    public static boolean isThirdPersonEnabled() {
        return thirdPersonEnabled;
    }

    public static void toggleScope() {
        scopeEnabled = !scopeEnabled;
    }

    public static void toggleThirdPerson() {
        thirdPersonEnabled = !thirdPersonEnabled;
    }

    // Switching to another vehicle turns both night-vision modes off.
    public static void bindVehicle(int vehicleId) {
        if (boundVehicleId != vehicleId) {
            boundVehicleId = vehicleId;
            scopeEnabled = false;
            thirdPersonEnabled = false;
        }
    }

    public static void reset() {
        bindVehicle(-1);
    }
}
