/*
 * A thin subclass of the variant screen that passes true as the third constructor argument,
 * alongside the vehicle and parent screen.
 */
package org.zenmerio.rvp.client.screen;

import net.minecraft.client.gui.screens.Screen;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public final class RVP_AuiAuxiliaryVehicleScreen extends RVP_AuiVariantScreen {
    public RVP_AuiAuxiliaryVehicleScreen(AbstractVehicle vehicle, Screen parent) {
        super(vehicle, parent, true);
    }
}
