// Stand-in for the vehicle mod's VehicleModdingToolScreen (ywzj_vehicle): the modding tool screen of one vehicle.
package org.zenmerio.vehicle.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class VehicleModdingToolScreen extends Screen {
    private final AbstractVehicle vehicle;

    public VehicleModdingToolScreen(AbstractVehicle vehicle) {
        super(Component.m_237113_("Modding Tool"));
        this.vehicle = vehicle;
    }
}
