/*
 * Sets up and keeps the target for the guided weapons on a gunner's station. tick runs each tick:
 * it checks whether any weapon rides a laser or homes on radar, keeps or drops the gunner's laser
 * designation, clears the GPS point when the target is gone, and renews radar locks on a live
 * target. prepareForLaunch runs just before a shot and writes the aim point, designation and lock
 * for the weapon about to fire. Both pass locks through lock, which sets the station root and its
 * main radar and powers that radar through switchOn, so tracking clients learn it is on.
 */
package org.zenmerio.rvp.entity.gunner.ai;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.entity.gunner.behavior.runtime.RVP_GunnerObservationService;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.saclos.RVP_SaclosOperatorSession;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.S2CRadarPowerSync;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.rvp.weapon.gps.GPSTargetManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/**
 * What a gunner does for its guided weapons: before a launch it gives the weapon its target (the
 * station's lock, its radar's lock, a GPS point, a laser spot), and every tick after it keeps the
 * laser spot on the target, or switches it off when there is none.
 */
public final class GunnerGuidedWeaponController {
    /** Guidance that rides the operator's laser spot or beam. */
    private static final Set<RVP_EnumGuidanceType> LASER = EnumSet.of(
            RVP_EnumGuidanceType.SACLOS, RVP_EnumGuidanceType.SALH, RVP_EnumGuidanceType.LBR, RVP_EnumGuidanceType.LH);

    private GunnerGuidedWeaponController() {
    }

    public static void tick(GunnerEntity gunner, AbstractVehicle vehicle, @Nullable WeaponUnit weaponUnit,
            @Nullable Entity target, RVP_GunnerObservationService observations) {
        // A dead target counts as no target, so the designation switches off and the GPS point is
        // cleared.
        boolean live = target != null && target.m_6084_();
        boolean laser = false;
        boolean radar = false;
        if (weaponUnit != null) {
            // The flags are ORed over every weapon, so one laser or radar weapon on the station is
            // enough to keep designation or locking going for the whole station.
            for (AbstractVehicleWeapon<?> weapon : weaponUnit.getIndexedWeapons()) {
                RVP_WeaponData data = dataOf(weapon);
                // A weapon that does not unwrap to an RVP weapon has no data and adds nothing.
                if (data != null) {
                    laser |= usesLaser(data);
                    radar |= data.isRadarHoming();
                }
            }
        }
        // The session is keyed by the gunner's UUID. Passing false with a null point switches the
        // spot off, so a station without a laser weapon or without a live target never leaves an
        // old spot behind. The aim point is resolved only when it is used.
        RVP_SaclosOperatorSession.setDesignation(gunner.m_20148_(), live && laser, live && laser ? RVP_GunnerModuleAim.resolve(gunner, target) : null);
        // The GPS point is only ever cleared here; prepareForLaunch sets it. A live target with no
        // radar weapon leaves the existing locks as they are.
        if (!live) {
            GPSTargetManager.clear(gunner);
        } else if (radar) {
            // radar can only be true when weaponUnit is non-null, so lock never gets a null unit.
            lock(weaponUnit, target);
        }
    }

    /** Gives the weapon about to launch its target, by the guidance it uses. */
    public static void prepareForLaunch(GunnerEntity gunner, AbstractVehicle vehicle, WeaponUnit weaponUnit,
            AbstractVehicleWeapon<?> weapon, Entity target) {
        RVP_WeaponData data = dataOf(weapon);
        // The aim point is resolved once and shared by the GPS and laser branches.
        Vec3 aim = RVP_GunnerModuleAim.resolve(gunner, target);
        if (data != null && data.isGPSMissile()) {
            // A GPS weapon gets the point twice: in the manager, keyed by the gunner's UUID, and
            // as the station root's focus lock position.
            GPSTargetManager.set(gunner.m_20148_(), aim);
            weaponUnit.getRootParentWeaponUnit().setFocusLockPos(aim);
        }
        if (data != null && usesLaser(data)) {
            // The spot is switched on here so it exists at launch, before the next tick would set
            // it.
            RVP_SaclosOperatorSession.setDesignation(gunner.m_20148_(), true, aim);
        }
        // Every launch, whatever its guidance, also locks the target on the station and its main
        // radar.
        lock(weaponUnit, target);
    }

    /** The station (its root) and its main radar, switched on, hold the target. */
    private static void lock(WeaponUnit weaponUnit, Entity target) {
        // The lock goes on the root station rather than this sub-unit, so all units under that
        // root share one target.
        WeaponUnit root = weaponUnit.getRootParentWeaponUnit();
        root.setLockedEntity(target);
        RadarUnit radar = root.getMainRadarUnit();
        if (radar != null) {
            switchOn(radar);
            radar.setLockedEntity(target);
        }
    }

    /** Switches the radar on; the players tracking its vehicle see it go on. */
    public static void switchOn(RadarUnit radar) {
        // The early return matters because tick calls lock every tick for radar weapons. Without
        // it, the power packet would be sent again each tick.
        if (radar.isOn()) {
            return;
        }
        radar.toggle(true);
        AbstractVehicle vehicle = radar.getVehicle();
        // Only players tracking the vehicle receive the packet, which carries the vehicle's entity
        // id, the radar id and the on state.
        RVP_Network.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> vehicle),
                new S2CRadarPowerSync(vehicle.m_19879_(), radar.getId(), true));
    }

    private static boolean usesLaser(RVP_WeaponData data) {
        // True as soon as any of the four laser types is among the weapon's guidance types.
        for (RVP_EnumGuidanceType type : LASER) {
            if (data.usesGuidanceType(type)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static RVP_WeaponData dataOf(AbstractVehicleWeapon<?> weapon) {
        // Weapons are unwrapped first so that wrapped RVP weapons still give their data. Anything
        // else gives null, which callers treat as no guidance.
        return RVP_WeaponResolveHelper.unwrap(weapon) instanceof RVP_WeaponBase rvp ? rvp.getData() : null;
    }
}
