// Stand-in for the vehicle mod's VehicleMultiWeapons (ywzj_vehicle): a slot holding several sub-weapons, one selected.
package org.zenmerio.vehicle.vehicle.weapon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;

import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.AimContext;

public class VehicleMultiWeapons extends AbstractVehicleWeapon<BaseVehicleWeaponData> {
    protected final List<AbstractVehicleWeapon<?>> subWeapons;
    protected int selectedIndex;

    public VehicleMultiWeapons(AbstractVehicle vehicle, WeaponUnit weaponUnit, int index,
                               List<AbstractVehicleWeapon<?>> subWeapons, String serializeId) {
        super(vehicle, weaponUnit, index, null, serializeId);
        this.subWeapons = new ArrayList<>(subWeapons);
    }

    public List<AbstractVehicleWeapon<?>> getSubWeapons() { return subWeapons; }
    public int getSelectedIndex() { return selectedIndex; }
    public void setSelectedIndex(int selectedIndex) { this.selectedIndex = selectedIndex; }

    public AbstractVehicleWeapon<?> getSelectedWeapon() {
        return selectedIndex >= 0 && selectedIndex < subWeapons.size() ? subWeapons.get(selectedIndex) : null;
    }

    /** Moves the selection one step forward or back, wrapping around. */
    public void cycleSubWeapon(boolean forward) {
        if (subWeapons.isEmpty()) return;
        selectedIndex = Math.floorMod(selectedIndex + (forward ? 1 : -1), subWeapons.size());
    }

    /** The selected sub-weapon fires; every sub-weapon ticks. */
    @Override
    public boolean doClientShoot() {
        AbstractVehicleWeapon<?> selected = getSelectedWeapon();
        return selected != null && selected.doClientShoot();
    }

    @Override
    public boolean shoot(List<AimContext> aimContexts, LivingEntity shooter) {
        AbstractVehicleWeapon<?> selected = getSelectedWeapon();
        return selected != null && selected.shoot(aimContexts, shooter);
    }

    @Override
    public void onClientFire() {
        AbstractVehicleWeapon<?> selected = getSelectedWeapon();
        if (selected != null) selected.onClientFire();
    }

    @Override
    public SoundEvent getFireSound() {
        AbstractVehicleWeapon<?> selected = getSelectedWeapon();
        return selected == null ? fireSound : selected.getFireSound();
    }

    @Override
    public void tick() {
        subWeapons.forEach(AbstractVehicleWeapon::tick);
    }

    @Override
    public BaseVehicleWeaponData getData() {
        AbstractVehicleWeapon<?> selected = getSelectedWeapon();
        return selected == null ? data : selected.getData();
    }
}
