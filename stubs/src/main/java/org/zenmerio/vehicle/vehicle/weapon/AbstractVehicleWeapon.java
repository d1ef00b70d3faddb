// Stand-in for the vehicle mod's AbstractVehicleWeapon (ywzj_vehicle): one weapon of a station, holding data, ammo and reload state.
package org.zenmerio.vehicle.vehicle.weapon;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;

import org.zenmerio.vehicle.client.resource.ClientAssetsManager;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.AimContext;

public abstract class AbstractVehicleWeapon<D extends BaseVehicleWeaponData> {
    protected final AbstractVehicle vehicle;
    protected final WeaponUnit weaponUnit;
    protected final int index;
    protected D data;
    protected String serializeId;
    protected int remainAmmo;
    protected int maxCapacity;
    protected int reloadTime;
    protected boolean reloading;
    protected SoundEvent fireSound;
    protected SoundEvent reloadSound;

    protected AbstractVehicleWeapon(AbstractVehicle vehicle, WeaponUnit weaponUnit, int index, D data, String serializeId) {
        this.vehicle = vehicle;
        this.weaponUnit = weaponUnit;
        this.index = index;
        this.data = data;
        this.serializeId = serializeId;
        // On the client its fire and reload sounds are those its weapon display names ("sounds": "fire", "reload").
        if (vehicle != null && vehicle.m_9236_() != null && vehicle.m_9236_().m_5776_() && data != null && data.getWeaponId() != null) {
            ClientAssetsManager.INSTANCE.getWeaponDisplay(data.getWeaponId()).ifPresent(display -> {
                fireSound = display.getSoundEvents().get("fire");
                reloadSound = display.getSoundEvents().get("reload");
            });
        }
    }

    public AbstractVehicle getVehicle() { return vehicle; }
    public WeaponUnit getWeaponUnit() { return weaponUnit; }
    public int getIndex() { return index; }
    public D getData() { return data; }
    public String getSerializeId() { return serializeId; }

    public Component getDisplayName() {
        BaseVehicleWeaponData d = getData();
        return Component.m_237113_(d == null || d.getWeaponId() == null ? String.valueOf(serializeId) : d.getWeaponId().toString());
    }

    public int getRemainAmmo() { return remainAmmo; }
    public void setRemainAmmo(int remainAmmo) { this.remainAmmo = remainAmmo; }
    public int getMaxCapacity() { return maxCapacity; }
    public boolean hasAmmo() { return getRemainAmmo() > 0; }
    public int getReloadTime() { return reloadTime; }
    public boolean isReloading() { return reloading; }
    public boolean canReload() { return !reloading && remainAmmo < maxCapacity; }
    public void startReload() { reloading = true; }
    public SoundEvent getFireSound() { return fireSound; }
    public SoundEvent getReloadSound() { return reloadSound; }

    /** The trigger held this tick: whether a shot may go. Plain: a weapon of no kind fires nothing. */
    public boolean doClientShoot() { return false; }

    public boolean shoot(List<AimContext> aimContexts, LivingEntity shooter) { return false; }

    public void onClientFire() { }

    public void tick() { }
}
