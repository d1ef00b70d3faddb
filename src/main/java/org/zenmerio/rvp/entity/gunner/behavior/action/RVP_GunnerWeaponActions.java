/*
 * Picks, aims and fires a weapon station's weapons for an AI gunner, and clears its locks.
 * engage() and fireAntiRadiation() check their inputs, choose an index into the station's indexed
 * weapons, and hand it to fire(). fire() always turns the station first and only then checks
 * reload state, bearing and, for guided weapons, launch preparation and IR dwell; each failed
 * check returns GATED so the same call can be retried next tick. Guided launch preparation and
 * designation clearing both go through the shared guidance actions. Every weapon is judged by its
 * resolved variant from leaf(); all variants are scanned only where ammo or IR dwell must cover
 * every sub-weapon.
 */
package org.zenmerio.rvp.entity.gunner.behavior.action;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.entity.gunner.ai.RVP_GunnerModuleAim;
import org.zenmerio.rvp.entity.gunner.ai.RVP_ServerIrSeekerTracker;
import org.zenmerio.rvp.entity.gunner.ai.profile.GunnerProfile;
import org.zenmerio.rvp.entity.gunner.flight.RVP_GunnerFlightAdapter;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.radar.RVP_RadarRoleHelper;
import org.zenmerio.rvp.util.RVP_WeaponResolveHelper;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_Range;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleAerialBombWeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleGrenadeWeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleMissileWeaponData;
import org.zenmerio.vehicle.custom.weapon.data.VehicleRocketWeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import org.zenmerio.vehicle.entity.weapon.AmmoEntity;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.weapon.AbstractVehicleWeapon;
import org.zenmerio.vehicle.vehicle.weapon.VehicleMultiWeapons;

/**
 * The gunner's weapons: which weapon of its station suits a target, aiming the station, and firing
 * once the barrel bears, the round is loaded and a guided weapon has its target. Grenade
 * launchers (smoke, flares, APS) are countermeasures, not combat weapons.
 */
public final class RVP_GunnerWeaponActions {
    /** Guided weapons launch off-boresight within this many times the profile's fire angle. */
    private static final double GUIDED_ANGLE_FACTOR = 4.0;
    /** Lead is computed over at most this many ticks of flight. */
    private static final double MAX_LEAD_TICKS = 100.0;

    /**
     * The guidance actions shared by both paths: fire() asks them to prepare each guided launch,
     * and clearControlledWeapon() drops the gunner's designations through them.
     */
    private final RVP_GunnerGuidanceActions guidance;

    /**
     * Package-private, so the guidance actions are handed in by a class in this package.
     */
    RVP_GunnerWeaponActions(RVP_GunnerGuidanceActions guidance) {
        this.guidance = guidance;
    }

    /**
     * The index (among the station's indexed weapons) to use on the target: a loaded weapon of the
     * preferred kind (guided against vehicles, unguided against anything else), else any loaded one,
     * else one that is reloading; -1 when none suits. Ammo is fought with guns only, and a weapon
     * with a launch distance envelope only inside it. With a profile, unguided weapons reach only
     * its search radius.
     */
    public int findWeaponIndex(WeaponUnit weaponUnit, Entity target, @Nullable GunnerProfile profile) {
        // The index returned here is read back by fire() from this same list, so the list must
        // keep its order between the two calls.
        List<AbstractVehicleWeapon<?>> weapons = weaponUnit.getIndexedWeapons();
        // One distance, the square root of the m_82557_ result from the target box's m_82399_()
        // point to the station pivot; suits() checks both the launch envelope and the profile's
        // search radius against it.
        double distance = Math.sqrt(target.m_20191_().m_82399_().m_82557_(weaponUnit.worldPivotPosition()));
        boolean preferGuided = target instanceof AbstractVehicle;
        int loaded = -1;
        int reloading = -1;
        // The first suitable weapon of the preferred kind wins at once. With [loaded gun, loaded
        // missile] against a vehicle, the gun is kept as fallback 0 and 1 is returned; against a
        // soldier, 0 is returned at once.
        for (int index = 0; index < weapons.size(); index++) {
            AbstractVehicleWeapon<?> leaf = leaf(weaponUnit, weapons.get(index));
            // Anti-radiation weapons never appear here; only findAntiRadiationWeaponIndex() picks
            // them.
            if (!isCombat(leaf) || isAntiRadiation(leaf) || !suits(leaf, target, distance, profile)) {
                continue;
            }
            if (leaf.hasAmmo()) {
                if (isGuided(leaf) == preferGuided) {
                    return index;
                }
                if (loaded < 0) {
                    loaded = index;
                }
            } else if (leaf.isReloading() && reloading < 0) {
                reloading = index;
            }
        }
        // A loaded weapon of the other kind beats any reloading one. With [reloading missile,
        // loaded gun] against a vehicle, the result is 1; with both empty and only the missile
        // reloading, it is 0.
        return loaded >= 0 ? loaded : reloading;
    }

    /** The first loaded anti-radiation weapon of the station; -1 when it has none. */
    public int findAntiRadiationWeaponIndex(WeaponUnit weaponUnit) {
        // A null station gives -1, the same as a station with no weapon of this kind.
        if (weaponUnit == null) {
            return -1;
        }
        List<AbstractVehicleWeapon<?>> weapons = weaponUnit.getIndexedWeapons();
        for (int index = 0; index < weapons.size(); index++) {
            // The leaf may be null; the instanceof test in isAntiRadiation() turns that into
            // false.
            AbstractVehicleWeapon<?> leaf = leaf(weaponUnit, weapons.get(index));
            if (isAntiRadiation(leaf) && leaf.hasAmmo()) {
                return index;
            }
        }
        return -1;
    }

    /** Whether any combat weapon of any station of the vehicle, in any variant, has rounds. */
    public boolean hasCombatAmmo(AbstractVehicle vehicle) {
        // Unlike the index search, this scans every station and every sub-weapon through leaves(),
        // not just the variant each station shows.
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            if (part instanceof WeaponUnit unit) {
                for (AbstractVehicleWeapon<?> weapon : unit.getIndexedWeapons()) {
                    for (AbstractVehicleWeapon<?> leaf : leaves(weapon)) {
                        if (isCombat(leaf) && leaf.hasAmmo()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Whether the station's current weapon is reloading. */
    public boolean isCombatReloading(@Nullable WeaponUnit weaponUnit) {
        // A null current weapon, or a grenade launcher or targeting pod, reads as not reloading.
        AbstractVehicleWeapon<?> current = RVP_WeaponResolveHelper.currentPrimary(weaponUnit);
        return current != null && isCombat(current) && current.isReloading();
    }

    /** Aims the best weapon for the target and fires it when it bears (DISPATCHED on a shot). */
    public RVP_GunnerActionResult engage(GunnerEntity gunner, AbstractVehicle vehicle, @Nullable WeaponUnit weaponUnit,
            @Nullable Entity target, GunnerProfile profile) {
        // Any missing piece, a target failing m_6084_(), or a level passing the m_5776_() check
        // gives INVALID before anything is aimed.
        if (gunner == null || vehicle == null || weaponUnit == null || target == null || !target.m_6084_()
                || vehicle.m_9236_().m_5776_()) {
            return RVP_GunnerActionResult.INVALID;
        }
        // The flight gate applies only to fixed-wing vehicles whose adapter is enabled; when it
        // refuses, the result is GATED and the station is not turned.
        if (vehicle instanceof FixedWingVehicle && RVP_GunnerFlightAdapter.enabled(gunner, vehicle)
                && !RVP_GunnerFlightAdapter.allowFire(gunner, target)) {
            return RVP_GunnerActionResult.GATED;
        }
        // -1 means nothing on the station suits the target (UNSUPPORTED). This differs from GATED,
        // which fire() returns for a suitable weapon that cannot shoot yet.
        int index = findWeaponIndex(weaponUnit, target, profile);
        return index < 0 ? RVP_GunnerActionResult.UNSUPPORTED : fire(gunner, vehicle, weaponUnit, index, target, profile);
    }

    /** Fires the station's anti-radiation weapon at a radar source. */
    public RVP_GunnerActionResult fireAntiRadiation(GunnerEntity gunner, AbstractVehicle vehicle,
            @Nullable WeaponUnit weaponUnit, @Nullable Entity target, GunnerProfile profile) {
        if (gunner == null || vehicle == null || weaponUnit == null || target == null || !target.m_6084_()
                || vehicle.m_9236_().m_5776_()) {
            return RVP_GunnerActionResult.INVALID;
        }
        // No suits() check here, so neither the launch envelope nor the search radius limits an
        // anti-radiation shot, and a reloading weapon is never chosen.
        int index = findAntiRadiationWeaponIndex(weaponUnit);
        return index < 0 ? RVP_GunnerActionResult.UNSUPPORTED : fire(gunner, vehicle, weaponUnit, index, target, profile);
    }

    /** Drops the station's locks, seeker dwell and the gunner's designations. */
    public RVP_GunnerActionResult clearControlledWeapon(GunnerEntity gunner, @Nullable WeaponUnit weaponUnit) {
        if (gunner == null || gunner.m_9236_().m_5776_()) {
            return RVP_GunnerActionResult.INVALID;
        }
        if (weaponUnit != null) {
            // The lock and pending radar lock sit on the root station, so clearing from a nested
            // station clears the shared lock.
            WeaponUnit root = weaponUnit.getRootParentWeaponUnit();
            root.setLockedEntity(null);
            RVP_RadarRoleHelper.clearPendingRadarLock(root);
            // IR dwell is cleared by weapon id for every variant of every slot, not just the shown
            // one, so no partial dwell carries over to the next target.
            for (AbstractVehicleWeapon<?> weapon : weaponUnit.getIndexedWeapons()) {
                for (AbstractVehicleWeapon<?> leaf : leaves(weapon)) {
                    if (leaf instanceof RVP_WeaponBase rvp) {
                        RVP_ServerIrSeekerTracker.clear(root, rvp.getData().getWeaponId());
                    }
                }
            }
        }
        // Designations are cleared even with no station, so a gunner that lost its station still
        // drops them.
        this.guidance.clear(gunner);
        return RVP_GunnerActionResult.EXECUTED;
    }

    /**
     * Fires the first loaded grenade launcher (smoke, flares, APS) of the vehicle along its own
     * aim: DISPATCHED on a shot, GATED when none could fire, UNSUPPORTED when there is none.
     */
    RVP_GunnerActionResult fireCountermeasureWeapon(GunnerEntity gunner, AbstractVehicle vehicle) {
        // Tells "no launcher at all" (UNSUPPORTED) apart from "launchers present but none fired"
        // (GATED).
        boolean found = false;
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            if (!(part instanceof WeaponUnit unit)) {
                continue;
            }
            for (AbstractVehicleWeapon<?> weapon : unit.getIndexedWeapons()) {
                // Only the variant each slot resolves to is checked, so a launcher held as a
                // hidden sub-weapon is not seen.
                AbstractVehicleWeapon<?> leaf = leaf(unit, weapon);
                if (leaf == null || !(leaf.getData() instanceof VehicleGrenadeWeaponData)) {
                    continue;
                }
                found = true;
                // The shot is tried only when the launcher is loaded and not reloading; a refused
                // shot moves on to the next launcher instead of ending the search.
                if (leaf.hasAmmo() && !leaf.isReloading() && leaf.shoot(unit.aimContexts(), gunner)) {
                    return RVP_GunnerActionResult.DISPATCHED;
                }
            }
        }
        return found ? RVP_GunnerActionResult.GATED : RVP_GunnerActionResult.UNSUPPORTED;
    }

    private RVP_GunnerActionResult fire(GunnerEntity gunner, AbstractVehicle vehicle, WeaponUnit weaponUnit, int index,
            Entity target, GunnerProfile profile) {
        // The slot is kept for onShotFired(), while every check and the shot itself use the
        // resolved variant.
        AbstractVehicleWeapon<?> top = weaponUnit.getIndexedWeapons().get(index);
        AbstractVehicleWeapon<?> leaf = leaf(weaponUnit, top);
        boolean guided = isGuided(leaf);
        Vec3 aim = aimPoint(gunner, weaponUnit, leaf, target, guided);
        // Aiming comes before every gate, so the station keeps turning during a reload or while
        // off bearing and can fire on a later tick.
        aimAt(weaponUnit, aim);
        // While the gunner's reload settles, or the weapon is reloading or empty, the result is
        // GATED after aiming.
        if (gunner.isReloadSettling() || leaf.isReloading() || !leaf.hasAmmo()) {
            return RVP_GunnerActionResult.GATED;
        }
        // With a profile fire angle of 5°, an unguided weapon must be within 5° and a guided one
        // within 20°.
        double allowed = profile.getFireAngleDeg() * (guided ? GUIDED_ANGLE_FACTOR : 1.0);
        // The station turns at its own speed after aimAt(), so a fresh target is usually out of
        // angle for the first few ticks.
        if (angleDeg(weaponUnit, aim) > allowed) {
            return RVP_GunnerActionResult.GATED;
        }
        if (guided) {
            // Any result other than EXECUTED from launch preparation counts as GATED, and the IR
            // dwell check is not reached.
            if (this.guidance.prepareLaunch(gunner, vehicle, weaponUnit, leaf, target) != RVP_GunnerActionResult.EXECUTED) {
                return RVP_GunnerActionResult.GATED;
            }
            // An IR seeker that needs a lock before launch must have dwelt on the target first.
            if (leaf instanceof RVP_WeaponBase rvp && rvp.withSeeker()
                    && (rvp.getData().usesGuidanceType(RVP_EnumGuidanceType.IR) || rvp.getData().usesGuidanceType(RVP_EnumGuidanceType.AIR))
                    && !RVP_ServerIrSeekerTracker.tickIrDwell(weaponUnit.getRootParentWeaponUnit(), rvp, target)) {
                return RVP_GunnerActionResult.GATED;
            }
        }
        // A refused shot gives GATED, and the ammo selector is not told.
        if (!leaf.shoot(weaponUnit.aimContexts(), gunner)) {
            return RVP_GunnerActionResult.GATED;
        }
        // The indexed slot, not the resolved variant, is reported, with a count of one round.
        RVP_GunnerAmmoSelector.onShotFired(gunner, vehicle, target, top, 1);
        return RVP_GunnerActionResult.DISPATCHED;
    }

    /**
     * The module aim point (a random module of a ground vehicle), led by the target's velocity over
     * the flight time for unguided rounds.
     */
    private static Vec3 aimPoint(GunnerEntity gunner, WeaponUnit weaponUnit, AbstractVehicleWeapon<?> leaf, Entity target,
            boolean guided) {
        // Guided weapons and weapons that are not RVP weapons aim straight at the module point,
        // with no lead.
        Vec3 point = RVP_GunnerModuleAim.resolve(gunner, target);
        if (guided || !(leaf instanceof RVP_WeaponBase rvp)) {
            return point;
        }
        RVP_WeaponData data = rvp.getData();
        double speed = data.resolveMuzzleSpeed(data.getWeaponKind());
        // The lead time is the m_82554_ result from the bolt divided by the muzzle speed, capped
        // at MAX_LEAD_TICKS. A result of 300 at speed 10 gives 30 ticks; 3000 at speed 10 gives
        // 100.
        double ticks = Math.min(MAX_LEAD_TICKS, point.m_82554_(weaponUnit.worldCurrentBoltPosition()) / speed);
        // The m_20184_() vector times the lead ticks is added to the point.
        return point.m_82549_(target.m_20184_().m_82490_(ticks));
    }

    /** Sets the station's aim (the vehicle turns it toward the point at its own speed). */
    private static void aimAt(WeaponUnit weaponUnit, Vec3 aim) {
        // Rotation is worked out from the pivot, while angleDeg() measures from the bolt, so a
        // small leftover angle can stay even when fully aimed.
        Vec2 local = weaponUnit.worldVecToLocalRot(aim.m_82546_(weaponUnit.worldPivotPosition()));
        weaponUnit.setXAimRot(local.f_82470_);
        weaponUnit.setYAimRot(local.f_82471_);
        // The hit position is set to the unclamped aim point, led point included.
        weaponUnit.weaponHitPos = aim;
        weaponUnit.aim(aim);
    }

    /** Degrees between the barrel and the line from the muzzle to the aim point. */
    private static double angleDeg(WeaponUnit weaponUnit, Vec3 aim) {
        Vec3 line = aim.m_82546_(weaponUnit.worldCurrentBoltPosition());
        // An aim point at the bolt counts as bearing (0°), so a zero-length vector is never
        // normalised.
        if (line.m_82556_() < 1.0E-8) {
            return 0.0;
        }
        double cos = weaponUnit.worldVec().m_82541_().m_82526_(line.m_82541_());
        // Rounding can push the dot product of two unit vectors just past ±1, where Math.acos
        // gives NaN; clamping keeps the angle defined.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }

    private static boolean suits(AbstractVehicleWeapon<?> leaf, Entity target, double distance, @Nullable GunnerProfile profile) {
        BaseVehicleWeaponData base = leaf.getData();
        // Against ammo, RVP weapons suit only as machine guns; other weapons suit unless their
        // data is missile, rocket or aerial bomb.
        if (target instanceof AmmoEntity) {
            return leaf instanceof RVP_WeaponBase rvp
                    ? rvp.getData().getWeaponKind() == RVP_EnumWeaponKind.MACHINEGUN
                    : !(base instanceof VehicleMissileWeaponData || base instanceof VehicleRocketWeaponData
                    || base instanceof VehicleAerialBombWeaponData);
        }
        if (leaf instanceof RVP_WeaponBase rvp) {
            // A null envelope means no distance limit.
            RVP_Range<Float> envelope = rvp.getData().resolveLaunchGuidanceConfig().targetDistanceRange();
            if (envelope != null && !envelope.contains((float) distance)) {
                return false;
            }
        }
        // With no profile, any distance is accepted; guided weapons ignore the search radius in
        // every case.
        return profile == null || isGuided(leaf) || distance <= profile.getSearchRadius();
    }

    private static boolean isCombat(@Nullable AbstractVehicleWeapon<?> leaf) {
        // Multi-weapon containers, weapons without data and grenade launchers are not combat
        // weapons; grenade launchers go through fireCountermeasureWeapon() instead.
        if (leaf == null || leaf instanceof VehicleMultiWeapons || leaf.getData() == null
                || leaf.getData() instanceof VehicleGrenadeWeaponData) {
            return false;
        }
        // RVP targeting pods are excluded; weapons that are not RVP weapons are combat weapons
        // once past the checks above.
        return !(leaf instanceof RVP_WeaponBase rvp) || rvp.getData().getWeaponKind() != RVP_EnumWeaponKind.TARGETING_POD;
    }

    private static boolean isAntiRadiation(@Nullable AbstractVehicleWeapon<?> leaf) {
        return leaf instanceof RVP_WeaponBase rvp && rvp.getData().isAntiRadiationMissile();
    }

    private static boolean isGuided(AbstractVehicleWeapon<?> leaf) {
        // RVP weapons are guided when their guidance type is not NONE; other weapons only when
        // their data is missile data.
        return leaf instanceof RVP_WeaponBase rvp
                ? rvp.getData().getGuidanceData().getGuidanceType() != RVP_EnumGuidanceType.NONE
                : leaf.getData() instanceof VehicleMissileWeaponData;
    }

    @Nullable
    private static AbstractVehicleWeapon<?> leaf(WeaponUnit weaponUnit, AbstractVehicleWeapon<?> weapon) {
        // The station's proxy for the slot is unwrapped to the weapon that actually fires; a null
        // slot gives null.
        @SuppressWarnings({"rawtypes", "unchecked"})
        AbstractVehicleWeapon<?> shown = weapon == null ? null : weaponUnit.proxyWeapon((AbstractVehicleWeapon) weapon);
        return RVP_WeaponResolveHelper.unwrap(shown);
    }

    /** Every variant of a slot: the sub-weapons of multi-weapons, nested ones too. */
    private static List<AbstractVehicleWeapon<?>> leaves(AbstractVehicleWeapon<?> weapon) {
        // Walks multi-weapons recursively, so nested containers flatten into their end weapons;
        // null slots add nothing.
        List<AbstractVehicleWeapon<?>> out = new ArrayList<>();
        if (weapon instanceof VehicleMultiWeapons multi) {
            for (AbstractVehicleWeapon<?> sub : multi.getSubWeapons()) {
                out.addAll(leaves(sub));
            }
        } else if (weapon != null) {
            out.add(weapon);
        }
        return out;
    }
}
