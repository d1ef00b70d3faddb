/*
 * Draws a charge progress bar with a percentage label below the screen centre while the local
 * player's vehicle weapon is charging. render unwraps the current weapon through RVP_LaserWeapons
 * and requires an RVP weapon with a positive charge cap, a charging fire mode and a positive
 * charge tick. It then draws the border, background and fill rectangles and the text.
 */
package org.zenmerio.rvp.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

import org.zenmerio.rvp.client.laser.RVP_LaserWeapons;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumFireMode;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

public class RVP_ChargeBarOverlay implements IGuiOverlay {
    private static final int BG = 0x90000000;
    private static final int FG = 0xDD66D9FF;
    private static final int BORDER = 0xAAFFFFFF;

    @Override
    public void render(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight) {
        if (LocalVehiclePlayer.instance == null || !LocalVehiclePlayer.instance.onVehicle()) {
            return;
        }
        WeaponUnit weaponUnit = LocalVehiclePlayer.instance.getWeaponUnit();
        if (weaponUnit == null) {
            return;
        }
        AbstractVehicleWeapon<?> rawWeapon = weaponUnit.getCurrentWeapon().orElse(null);
        AbstractVehicleWeapon<?> weapon = RVP_LaserWeapons.unwrap(rawWeapon);
        if (!(weapon instanceof RVP_WeaponBase rvp)) {
            return;
        }

        // A cap of zero or less means the weapon does not charge; rejecting it also keeps the
        // division below away from zero.
        int cap = rvp.getData().getFireData().getChargeTick();
        if (cap <= 0) {
            return;
        }

        RVP_EnumFireMode mode = rvp.getData().getFireData().getFireMode();
        // Only CHARGE, MINIGUN and RAILGUN modes show the bar.
        if (mode != RVP_EnumFireMode.CHARGE && mode != RVP_EnumFireMode.MINIGUN && mode != RVP_EnumFireMode.RAILGUN) {
            return;
        }
        int tick = rvp.getChargeTickValue();
        if (tick <= 0) {
            return;
        }

        // Clamped to 1 so an overcharge keeps the bar full. Example: tick 30 and cap 60 give 0.5,
        // a 22-pixel fill and a label of 50%.
        float ratio = Math.min((float) tick / (float) cap, 1.0F);

        int x = screenWidth / 2;
        int y = screenHeight / 2;
        int barW = 44;
        int barH = 4;
        int ix = x - barW / 2;
        // The 44×4 bar sits 72 pixels below the screen centre; its one-pixel border is a larger
        // rectangle drawn first, underneath it.
        int iy = y + 72;
        int fillW = Math.max(0, Math.min(barW, Math.round(barW * ratio)));

        guiGraphics.m_280509_(ix - 1, iy - 1, ix + barW + 1, iy + barH + 1, BORDER);
        guiGraphics.m_280509_(ix, iy, ix + barW, iy + barH, BG);
        guiGraphics.m_280509_(ix, iy, ix + fillW, iy + barH, FG);

        int pct = Math.round(ratio * 100.0F);
        // The label sits 8 pixels left of the bar's middle and 6 pixels below the bar.
        guiGraphics.m_280056_(Minecraft.m_91087_().f_91062_, pct + "%", ix + barW / 2 - 8, iy + barH + 6, BORDER, false);
    }
}
