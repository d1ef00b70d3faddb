/*
 * Mixin into WeaponUnit that hands unit assembly to RVP_GroupedWeaponSlotAssembler and rewrites
 * saved NBT before the unit reads it. combineAndInit is taken over only when the assembler's
 * shouldHandle accepts the unit. Otherwise the original method runs unchanged. The deserializeNBT
 * hook converts a save that holds one weapon's state under a grouped slot into the grouped layout.
 * It reads unit.weapons, so the grouped weapons must already exist when deserialization runs.
 */
package org.zenmerio.rvp.mixin;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.zenmerio.rvp.vehicle.RVP_GroupedWeaponSlotAssembler;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

@Mixin(value = WeaponUnit.class, remap = false)
public class WeaponUnitGroupedSlotMixin {
    @Inject(method = "combineAndInit", at = @At("HEAD"), cancellable = true, remap = false)
    private void ywzj_rvp$assembleGroupedSlots(Map<String, PartUnit<?>> partUnitsView, AbstractVehicle vehicle, CallbackInfo ci) {
        WeaponUnit self = (WeaponUnit) (Object) this;
        if (!RVP_GroupedWeaponSlotAssembler.shouldHandle(self)) {
            return;
        }
        // Cancelling after assemble skips the whole original combineAndInit, so the assembler
        // alone must complete initialisation for handled units.
        RVP_GroupedWeaponSlotAssembler.assemble(self, partUnitsView, vehicle);
        ci.cancel();
    }

    @ModifyVariable(method = "deserializeNBT", at = @At("HEAD"), argsOnly = true, remap = false)
    private CompoundTag ywzj_rvp$restoreAmmoFromSingleWeapon(CompoundTag tag) {
        WeaponUnit unit = (WeaponUnit) (Object) this;
        // A missing WeaponTag yields an empty compound here, so every slot below just fails the
        // RemainAmmo check.
        CompoundTag savedWeapons = tag.m_128469_("WeaponTag");

        for (AbstractVehicleWeapon<?> weapon : unit.weapons) {
            if (!(weapon instanceof VehicleMultiWeapons multi) || multi.getSubWeapons().isEmpty()) {
                continue;
            }
            AbstractVehicleWeapon<?> stock = (AbstractVehicleWeapon<?>) multi.getSubWeapons().get(0);
            String slot = multi.getSerializeId();
            // Only slots whose id equals the first sub-weapon's weapon id are converted, because
            // that is the key an older save used for the single stock weapon's state.
            if (slot == null || stock.getData() == null || stock.getData().getWeaponId() == null
                    || !slot.equals(stock.getData().getWeaponId().toString())) {
                continue;
            }

            CompoundTag legacy = savedWeapons.m_128469_(slot);
            // 99 matches any numeric tag type
            if (!legacy.m_128425_("RemainAmmo", 99) || legacy.m_128441_("SelectedIndex")) {
                continue;
            }
            // Edits go to a copy, so the caller's tag is not changed. For example, WeaponTag.slot
            // {RemainAmmo:12} becomes {SelectedIndex:0, <stock serialize id>:{RemainAmmo:12}}.
            CompoundTag updated = tag.m_6426_();
            CompoundTag grouped = new CompoundTag();
            grouped.m_128405_("SelectedIndex", 0);
            grouped.m_128365_(stock.getSerializeId(), legacy.m_6426_());
            updated.m_128469_("WeaponTag").m_128365_(slot, grouped);
            tag = updated;
        }

        return tag;
    }
}
