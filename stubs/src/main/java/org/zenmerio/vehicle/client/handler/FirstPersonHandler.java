// Stand-in for the vehicle mod's FirstPersonHandler (ywzj_vehicle): the first-person camera roll.
package org.zenmerio.vehicle.client.handler;

public class FirstPersonHandler {
    public static float zRot;
}
