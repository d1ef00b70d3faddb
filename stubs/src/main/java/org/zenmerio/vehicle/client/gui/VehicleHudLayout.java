// Stand-in for the vehicle mod's VehicleHudLayout (ywzj_vehicle): a HUD coordinate scope over the GUI's scaled size.
package org.zenmerio.vehicle.client.gui;

import net.minecraft.client.gui.GuiGraphics;

public class VehicleHudLayout implements AutoCloseable {
    private final float width;

    private VehicleHudLayout(float width) {
        this.width = width;
    }

    /** Opens a layout scope sized to the GUI. */
    public static VehicleHudLayout begin(GuiGraphics graphics) {
        return new VehicleHudLayout(graphics.m_280182_());
    }

    public float width() { return width; }

    @Override
    public void close() { }
}
