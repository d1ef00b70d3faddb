/*
 * Client-only hook into WeaponUnit.toggleSeeker, placed just before its setLockedEntity call. If
 * isSeekerOn() is true at that point and the effective sensor type is EO or RF, the call and the
 * rest of toggleSeeker are skipped. This keeps the current sensor lock. Any other sensor type, or
 * a seeker that is off, lets setLockedEntity run normally.
 */
package org.zenmerio.rvp.mixin;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.zenmerio.rvp.weapon.core.RVP_WeaponSensorHelper;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

@Mixin(value = WeaponUnit.class, remap = false)
public abstract class WeaponUnitSeekerToggleLockMixin {
    @OnlyIn(Dist.CLIENT)
    @Inject(method = "toggleSeeker", at = @At(value = "INVOKE", target = "Lorg/zenmerio/vehicle/vehicle/part/WeaponUnit;setLockedEntity(Lnet/minecraft/world/entity/Entity;)V"), cancellable = true, remap = false)
    private void rvp$keepSensorLockOnSeekerOn(Boolean on, CallbackInfo ci) {
        WeaponUnit self = (WeaponUnit) (Object) this;
        if (!self.isSeekerOn()) {
            return;
        }
        WeaponUnitData.FireControlSensorType sensor = RVP_WeaponSensorHelper.effectiveSensorType(self);
        if (sensor == WeaponUnitData.FireControlSensorType.EO || sensor == WeaponUnitData.FireControlSensorType.RF) {
            ci.cancel();
        }
    }
}
