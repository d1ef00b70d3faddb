/*
 * Changes the weapon that buildEntries uses for each overlay entry by passing the unit's
 * proxyWeapon result through RVP_ModdingWeaponPresentation.collapse.
 */
package org.zenmerio.rvp.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.zenmerio.rvp.vehicle.RVP_ModdingWeaponPresentation;
import org.zenmerio.vehicle.client.gui.VehicleWeaponOverlay;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

@Mixin(value = VehicleWeaponOverlay.class, remap = false)
public class VehicleWeaponOverlayMixin {

    @Redirect(method = "buildEntries", at = @At(value = "INVOKE",
            target = "Lorg/zenmerio/vehicle/vehicle/part/WeaponUnit;proxyWeapon(Lorg/zenmerio/vehicle/vehicle/weapon/AbstractVehicleWeapon;)Lorg/zenmerio/vehicle/vehicle/weapon/AbstractVehicleWeapon;"), remap = false)
    private AbstractVehicleWeapon<?> ywzj_rvp$collapseModdingOnlyMulti(WeaponUnit self, AbstractVehicleWeapon<?> weapon) {
        // The original proxyWeapon call still runs first, so collapse always receives the unit
        // together with the proxied weapon.
        return RVP_ModdingWeaponPresentation.collapse(self, self.proxyWeapon(weapon));
    }
}
