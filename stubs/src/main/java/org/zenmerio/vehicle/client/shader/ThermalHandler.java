// Stand-in for the vehicle mod's ThermalHandler (ywzj_vehicle): whether the thermal view is on.
package org.zenmerio.vehicle.client.shader;

public class ThermalHandler {
    private static boolean active;

    public static boolean isActive() { return active; }
}
