/*
 * Intercepts the client's handleShoot so weapons flagged full-salvo-immune fire one shot while the
 * unit is in FULL_SALVO mode. The hook is a chain of early returns on the shoot key, the operator
 * unit type, the firing mode, the current weapon and the immunity flag, and each return hands
 * control back to the original method. Only when every check passes does it fire directly and
 * cancel. Immunity is found by using the weapon's index into the unit data's WeaponInfo list.
 */
package org.zenmerio.rvp.mixin;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.zenmerio.rvp.ext.WeaponInfoExt;
import org.zenmerio.vehicle.all.AllKeys;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.control.InputHandler;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.WeaponInfo;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * RVP 扩展：武器组处于 FULL_SALVO 时，按住主武器射击键时让"抗散布"武器仍单发射击。
 * <p>
 * 对位 {@link org.zenmerio.vehicle.vehicle.control.InputHandler#handleShoot}：在其之前检查当前主武器在
 * WeaponUnitData 中对应的 WeaponInfo 是否标了 {@code ywzj_rvp$fullSalvoImmune()}：
 * <ul>
 *   <li>是：当前武器 doClientShoot；副武器射击键按下时副武器也 doClientShoot，然后取消原处理。</li>
 *   <li>否：放行给原版处理。</li>
 * </ul>
 */
@Mixin(value = InputHandler.class, remap = false)
public class InputHandlerFullSalvoImmuneMixin {

    @Inject(method = "handleShoot(Lorg/zenmerio/vehicle/entity/vehicle/AbstractVehicle;Lnet/minecraft/client/player/LocalPlayer;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void ywzj_rvp$immuneFullSalvo(AbstractVehicle vehicle, LocalPlayer player, CallbackInfo ci) {
        // 未按主武器射击键时放行原版射击判定。
        if (!AllKeys.MAIN_WEAPON_SHOOT.m_90857_()) {
            return;
        }
        if (!(vehicle.getOwnOperatorUnit(player) instanceof WeaponUnit weaponUnit)) {
            // 非 WeaponUnit 控制单元：放行给原版处理
            return;
        }
        if (weaponUnit.getFiringMode() != WeaponUnitData.FiringMode.FULL_SALVO) {
            return;
        }
        // An empty current-weapon slot becomes null here and ends at the next check, so handling
        // falls through to the original method.
        AbstractVehicleWeapon<?> current = (AbstractVehicleWeapon) weaponUnit.getCurrentWeapon().orElse(null);
        if (current == null) return;

        // 查抗散布：看 WeaponUnitData 中第 index 个 WeaponInfo 是否标了 fullSalvoImmune
        if (!ywzj_rvp$isFullSalvoImmune(weaponUnit, current)) {
            // 普通武器：放行给原版完整 FULL_SALVO 射击链路
            return;
        }

        // 带 {@code ywzj_rvp$fullSalvoImmune()} 的武器：单发射击。
        current.doClientShoot();

        // 副武器射击键按下时副武器照常射击
        if (AllKeys.SECONDARY_WEAPON_SHOOT.m_90857_()) {
            // An empty secondary slot is skipped by ifPresent; the secondary weapon fires without
            // any check of its own immunity flag.
            weaponUnit.getCurrentSecondaryWeapon().ifPresent(AbstractVehicleWeapon::doClientShoot);
        }

        // 取消原 handleShoot，不再走 FULL_SALVO 散布射击。
        ci.cancel();
    }

    @Unique
    private static boolean ywzj_rvp$isFullSalvoImmune(WeaponUnit weaponUnit, AbstractVehicleWeapon<?> current) {
        // The weapon's own index selects its WeaponInfo entry, so the list order must match weapon
        // indices.
        List<WeaponInfo> weaponInfos = ((WeaponUnitData) (Object) weaponUnit.getData()).getWeapons();
        if (weaponInfos == null) return false;
        int index = current.getIndex();
        // Out-of-range indices count as not immune, so they fall back to normal salvo firing; for
        // example, index 3 with a three-entry list is rejected.
        if (index < 0 || index >= weaponInfos.size()) return false;
        // Entries that do not implement WeaponInfoExt are treated as not immune.
        return weaponInfos.get(index) instanceof WeaponInfoExt ext && ext.ywzj_rvp$fullSalvoImmune();
    }
}
