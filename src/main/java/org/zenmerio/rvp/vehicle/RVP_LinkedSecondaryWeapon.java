/*
 * A weapon-slot agent with no behaviour of its own. Each override, except tick(), looks up the
 * mount's current weapon through selectedWeapon() and forwards the call to it. With no weapon
 * selected, each query falls back to a neutral answer: false, 0, null, or the base class's data
 * and name. Firing and reloading then do nothing.
 */
package org.zenmerio.rvp.vehicle;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.AimContext;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleWeaponAgent;

/** Forwards weapon calls to the mount's currently selected weapon. */
final class RVP_LinkedSecondaryWeapon extends VehicleWeaponAgent {
    RVP_LinkedSecondaryWeapon(AbstractVehicle vehicle, WeaponUnit mount, int slotIndex) {
        super(vehicle, mount, slotIndex);
    }

    /**
     * The weapon is looked up on every call and not stored, so a change of selection on the mount
     * takes effect on the next call.
     */
    private @Nullable AbstractVehicleWeapon<?> selectedWeapon() {
        return getWeaponUnit().getCurrentWeapon().orElse(null);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean doClientShoot() {
        AbstractVehicleWeapon<?> weapon = selectedWeapon();
        // With no selected weapon the client shot reports false.
        return weapon != null && weapon.doClientShoot();
    }

    @Override
    public boolean shoot(List<AimContext> aimContexts, @Nullable LivingEntity shooter) {
        AbstractVehicleWeapon<?> weapon = selectedWeapon();
        // Shooting without a selected weapon reports false and fires nothing.
        return weapon != null && weapon.shoot(aimContexts, shooter);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void onClientFire() {
        AbstractVehicleWeapon<?> weapon = selectedWeapon();
        if (weapon != null) weapon.onClientFire();
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public SoundEvent getFireSound() {
        AbstractVehicleWeapon<?> weapon = selectedWeapon();
        // This can return null, so callers must handle a missing sound.
        return weapon == null ? null : weapon.getFireSound();
    }

    @Override
    public BaseVehicleWeaponData getData() {
        AbstractVehicleWeapon<?> weapon = selectedWeapon();
        // With no weapon, the agent's own data from the superclass is returned instead of null.
        return weapon == null ? super.getData() : weapon.getData();
    }

    @Override
    public Component getDisplayName() {
        AbstractVehicleWeapon<?> weapon = selectedWeapon();
        // The display name falls back to the superclass's name the same way.
        return weapon == null ? super.getDisplayName() : weapon.getDisplayName();
    }

    @Override
    public int getRemainAmmo() {
        AbstractVehicleWeapon<?> weapon = selectedWeapon();
        // No weapon reports 0 remaining ammo, 0 capacity and hasAmmo() false, so the slot reads as
        // empty.
        return weapon == null ? 0 : weapon.getRemainAmmo();
    }

    @Override
    public int getMaxCapacity() {
        AbstractVehicleWeapon<?> weapon = selectedWeapon();
        return weapon == null ? 0 : weapon.getMaxCapacity();
    }

    @Override
    public boolean hasAmmo() {
        AbstractVehicleWeapon<?> weapon = selectedWeapon();
        return weapon != null && weapon.hasAmmo();
    }

    @Override
    public int getReloadTime() {
        AbstractVehicleWeapon<?> weapon = selectedWeapon();
        // A reload time of 0, with isReloading() and canReload() both false, means no reload can
        // start without a selected weapon.
        return weapon == null ? 0 : weapon.getReloadTime();
    }

    @Override
    public boolean isReloading() {
        AbstractVehicleWeapon<?> weapon = selectedWeapon();
        return weapon != null && weapon.isReloading();
    }

    @Override
    public boolean canReload() {
        AbstractVehicleWeapon<?> weapon = selectedWeapon();
        return weapon != null && weapon.canReload();
    }

    @Override
    public void startReload() {
        AbstractVehicleWeapon<?> weapon = selectedWeapon();
        if (weapon != null) weapon.startReload();
    }

    @Override
    public void tick() {}
}
