// Stand-in for the vehicle mod's VehicleWeaponOverlay (ywzj_vehicle): the weapon list HUD; draws nothing here.
package org.zenmerio.vehicle.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

public class VehicleWeaponOverlay implements IGuiOverlay {
    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        WeaponUnit unit = LocalVehiclePlayer.instance == null ? null : LocalVehiclePlayer.instance.getWeaponUnit();
        if (unit != null) buildEntries(unit);
    }

    /** The weapons listed for a unit, each shown through the unit's proxy. */
    protected List<AbstractVehicleWeapon<?>> buildEntries(WeaponUnit unit) {
        List<AbstractVehicleWeapon<?>> entries = new ArrayList<>();
        for (AbstractVehicleWeapon<?> weapon : unit.getIndexedWeapons()) entries.add(unit.proxyWeapon(weapon));
        return entries;
    }

    protected void drawSeparator(GuiGraphics graphics, float x, float y, float length, boolean vertical) { }

    protected void renderReloadArea(GuiGraphics graphics, AbstractVehicleWeapon<?> weapon, float left, float top, float right,
                                    float bottom, float partialTick) { }
}
