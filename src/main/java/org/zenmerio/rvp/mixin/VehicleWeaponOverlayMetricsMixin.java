/*
 * Feeds RVP_WeaponPanelMetrics with layout values from the weapon overlay: render starts a new
 * frame, horizontal separators report their y position and x extent, and the reload area reports
 * its top edge. Each injection uses require = 0, so a target method that cannot be found skips
 * that capture without failing.
 */
package org.zenmerio.rvp.mixin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.zenmerio.rvp.client.gui.RVP_WeaponPanelMetrics;

@Mixin(value = org.zenmerio.vehicle.client.gui.VehicleWeaponOverlay.class, remap = false)
public class VehicleWeaponOverlayMetricsMixin {
    @Inject(method = "render", at = @At("HEAD"), require = 0, remap = false)
    private void ywzj_rvp$beginWeaponPanelFrame(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height, CallbackInfo ci) {
        RVP_WeaponPanelMetrics.beginFrame();
    }

    @Inject(method = "drawSeparator", at = @At("HEAD"), require = 0, remap = false)
    private void ywzj_rvp$captureSeparator(GuiGraphics graphics, float x, float y, float length, boolean vertical, CallbackInfo ci) {
        // Vertical separators are ignored; only horizontal ones report a y position and an x
        // extent.
        if (!vertical) {
            RVP_WeaponPanelMetrics.captureSeparator(y);
            RVP_WeaponPanelMetrics.captureExtent(x, length);
        }
    }

    @Inject(method = "renderReloadArea", at = @At("HEAD"), require = 0, remap = false)
    private void ywzj_rvp$captureReadoutTop(GuiGraphics graphics, org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon<?> weapon, float left, float top, float right, float bottom, float partialTick, CallbackInfo ci) {
        RVP_WeaponPanelMetrics.captureReadoutTop(top);
    }
}
