/*
 * Gates every shot through ammo, reload, heat and charge state, and updates that state per shot
 * and per tick. The trigger flag set by doClientShoot or shoot is consumed by tick, which drops
 * the charge when the trigger was not held since the previous tick, cools the fire controller and
 * advances a running reload. Subclasses call shoot first and act only when it returns true.
 */
package org.zenmerio.rvp.weapon.core;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;
import org.zenmerio.rvp.firesupport.server.RVP_PodFireSupportRegistry;
import org.zenmerio.rvp.weapon.data.RVP_EnumFireMode;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.pojo.AimContext;

/**
 * An RVP weapon in a weapon unit's slot: its data, ammo and reload, heat and charge. A shot needs
 * ammo, no reload running, no overheat and, for charging fire modes, a full charge; an empty
 * magazine starts the reload (reload.time ticks), whose sound the client plays. A targeting pod's
 * shot calls the operator's chosen fire support on the station's focus-lock point, else on the aim's
 * hit.
 */
public class RVP_WeaponBase extends org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon<RVP_WeaponData> {
    private final RVP_FireController fireController = new RVP_FireController(this);
    private int chargeTick;
    private boolean triggerHeld;
    private int reloadTick;

    public RVP_WeaponBase(AbstractVehicle vehicle, WeaponUnit weaponUnit, int index, RVP_WeaponData data, String serializeId) {
        super(vehicle, weaponUnit, index, data, serializeId);
        // Each new weapon starts with a full magazine; with no reload data the reload time is 0,
        // so a reload ends on its first tick.
        this.maxCapacity = data.getMaxCapacity();
        this.remainAmmo = maxCapacity;
        this.reloadTime = data.getReload() == null ? 0 : data.getReload().getTime();
    }

    public RVP_FireController getFireController() {
        return fireController;
    }

    /** Ticks the trigger has been held charging; 0 when not charging. */
    public int getChargeTickValue() {
        return chargeTick;
    }

    private boolean charges() {
        RVP_EnumFireMode mode = getData().getFireData().getFireMode();
        return getData().getFireData().getChargeTick() > 0
                && (mode == RVP_EnumFireMode.CHARGE || mode == RVP_EnumFireMode.MINIGUN || mode == RVP_EnumFireMode.RAILGUN);
    }

    /** The weapon has a seeker whose lock the launch needs. */
    public boolean withSeeker() {
        return getData().launchPhaseRequiresSeekerLock();
    }

    /** Whether a shot may go now. */
    public boolean canFire() {
        // With a charge tick of 20, a charging weapon may fire once chargeTick reaches 20, that is
        // after 20 doClientShoot calls with the trigger kept held.
        return !isReloading() && hasAmmo() && !fireController.isOverheated()
                && (!charges() || chargeTick >= getData().getFireData().getChargeTick());
    }

    /** The trigger is held this tick: a charging weapon charges, others are ready when they can fire. */
    @Override
    public boolean doClientShoot() {
        triggerHeld = true;
        // Charge builds only while a shot could otherwise follow, so it does not grow during a
        // reload or with an empty magazine.
        if (charges() && !isReloading() && hasAmmo()) chargeTick++;
        return canFire();
    }

    @Override
    public boolean shoot(List<AimContext> aimContexts, LivingEntity shooter) {
        triggerHeld = true;
        if (!canFire()) return false;
        // Ammo and heat are spent before any fire support is called, and a magazine emptied by
        // this shot starts its reload at once.
        remainAmmo--;
        fireController.onFire();
        // A minigun stays spun up while the trigger is held; charge and railgun shots spend it.
        if (getData().getFireData().getFireMode() != RVP_EnumFireMode.MINIGUN) chargeTick = 0;
        if (remainAmmo <= 0) startReload();
        if (getData().getWeaponKind() == RVP_EnumWeaponKind.TARGETING_POD && shooter instanceof ServerPlayer player) {
            // The root station's focus-lock point wins over the first aim context's impact point;
            // with neither, no fire support is called.
            Vec3 target = weaponUnit.getRootParentWeaponUnit().getFocusLockPos();
            if (target == null && aimContexts != null && !aimContexts.isEmpty()) target = RVP_AimContexts.impactPoint(aimContexts.get(0));
            if (target != null) RVP_PodFireSupportRegistry.tryTrigger(player, getData().getWeaponId().m_135815_(), target);
        }
        return true;
    }

    /** The client copy's own shot heats it as shoot heats the server's, for the HUD's heat row. */
    @Override
    public void onClientFire() {
        fireController.onFire();
    }

    @Override
    public void startReload() {
        // reloadTick and the client sound reset only when no reload was running, so a repeated
        // call does not restart the count.
        if (!reloading) {
            reloadTick = 0;
            if (vehicle.m_9236_().m_5776_()) RVP_ClientActionsAccess.playVehicleReloadSound(this);
        }
        super.startReload();
    }

    @Override
    public void tick() {
        fireController.tick();
        // Charge survives only if doClientShoot or shoot marked the trigger held since the
        // previous tick; the flag is then cleared for the next one.
        if (!triggerHeld) chargeTick = 0;
        triggerHeld = false;
        // Counts ticks from the reload start: with reloadTime 40 the magazine refills on the 40th
        // tick.
        if (reloading && ++reloadTick >= reloadTime) {
            reloading = false;
            remainAmmo = maxCapacity;
        }
    }
}
