/*
 * Hooks WeaponUnit.renderTips at method entry and cancels the whole call before any tip is drawn
 * when the config check passes.
 */
package org.zenmerio.rvp.mixin;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 当载具上有驾驶员或炮手乘客时，隐藏载具武器列表。
 */
@Mixin(value = org.zenmerio.vehicle.vehicle.part.WeaponUnit.class, remap = false)
public class VehicleOverlayWeaponListSuppressMixin {
    @Inject(method = "renderTips", at = @At("HEAD"), cancellable = true, remap = false)
    private void ywzj_rvp$hideWeaponListForOccupiedVehicle(GuiGraphics graphics, CallbackInfo ci) {
        org.zenmerio.vehicle.vehicle.part.WeaponUnit self = (org.zenmerio.vehicle.vehicle.part.WeaponUnit) (Object) this;
        // A unit with no vehicle keeps its normal tips, because the config check needs a vehicle.
        if (self.getVehicle() == null) {
            return;
        }
        if (org.zenmerio.rvp.config.RVP_VehicleExtendedConfigManager.INSTANCE.hasPilotOrGunnerPassenger(self.getVehicle())) {
            ci.cancel();
        }
    }
}
