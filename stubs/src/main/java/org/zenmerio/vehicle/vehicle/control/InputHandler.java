// Stand-in for the vehicle mod's InputHandler (ywzj_vehicle): client input state and the shoot handler.
package org.zenmerio.vehicle.vehicle.control;

import net.minecraft.client.player.LocalPlayer;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class InputHandler {
    public static boolean freeCamera;

    /** Plain: firing from key input is the mod's game logic; nothing is fired. */
    public static void handleShoot(AbstractVehicle vehicle, LocalPlayer player) { }
}
