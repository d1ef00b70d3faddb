/*
 * Carries out the gunner's defensive actions on the server and reports each outcome as an
 * RVP_GunnerActionResult. RVP countermeasures are spawned directly as smoke or decoy entities once
 * the vehicle's countermeasure config is enabled. The vehicle mod's own countermeasure goes
 * through the shared RVP_GunnerWeaponActions, and the jammer is handed to RVP_EcmActiveManager.
 * Each method checks its arguments first, so INVALID is always returned before UNSUPPORTED.
 */
package org.zenmerio.rvp.entity.gunner.behavior.action;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.countermeasure.RVP_CountermeasureConfigManager;
import org.zenmerio.rvp.countermeasure.RVP_CountermeasureData;
import org.zenmerio.rvp.countermeasure.RVP_DecoyEntity;
import org.zenmerio.rvp.countermeasure.RVP_EnumCountermeasureType;
import org.zenmerio.rvp.countermeasure.RVP_SmokeEntity;
import org.zenmerio.rvp.ecm.RVP_EcmActiveManager;
import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * The gunner's self-defence: RVP flares, chaff and smoke from a vehicle whose rvp_countermeasure
 * is enabled, the vehicle mod's grenade launchers, and the vehicle's active jammer.
 */
public final class RVP_GunnerDefenseActions {
    /** Decoys in one flare or chaff salvo. */
    public static final int DECOY_SALVO = 4;
    private static final double DECOY_SPEED = 0.6;
    /** A smoke screen lands this far ahead of the vehicle. */
    private static final double SMOKE_AHEAD = 8.0;

    /**
     * Shared weapon actions passed in by the package-private constructor; only dispatchBase uses
     * them.
     */
    private final RVP_GunnerWeaponActions weapons;

    RVP_GunnerDefenseActions(RVP_GunnerWeaponActions weapons) {
        this.weapons = weapons;
    }

    /** The vehicle dispenses RVP countermeasures (all three kinds) when its rvp_countermeasure is enabled. */
    public boolean hasCountermeasure(AbstractVehicle vehicle, RVP_EnumCountermeasureType type) {
        // Looks the config up by the vehicle's id on every call; a missing config counts as having
        // no countermeasures.
        RVP_CountermeasureData config = vehicle == null ? null : RVP_CountermeasureConfigManager.INSTANCE.resolve(vehicle.getVehicleId());
        // The type is only checked for null: smoke, flares and chaff all follow the one enabled
        // flag.
        return type != null && config != null && config.isEnabled();
    }

    /**
     * Flares or chaff: a salvo of decoys thrown out around the vehicle. Smoke: one screen just ahead
     * of it.
     */
    public RVP_GunnerActionResult dispatchRvp(GunnerEntity gunner, AbstractVehicle vehicle,
            @Nullable RVP_EnumCountermeasureType type, @Nullable Entity threat) {
        // Entities are spawned only into a ServerLevel; any other level returns INVALID before the
        // config is read.
        if (gunner == null || vehicle == null || type == null || !(vehicle.m_9236_() instanceof ServerLevel level)) {
            return RVP_GunnerActionResult.INVALID;
        }
        if (!hasCountermeasure(vehicle, type)) {
            return RVP_GunnerActionResult.UNSUPPORTED;
        }
        if (type == RVP_EnumCountermeasureType.SMOKE) {
            RVP_SmokeEntity smoke = new RVP_SmokeEntity(RVP_Entities.RVP_SMOKE.get(), level);
            Vec3 look = vehicle.m_20154_();
            // Zeroes the middle (vertical) component of look, so the screen is placed level with
            // the vehicle. Example: look (0.6, 0.8, 0) flattens to (0.6, 0, 0) and is then scaled
            // to an 8-block offset.
            Vec3 ahead = new Vec3(look.f_82479_, 0.0, look.f_82481_);
            // A flattened vector whose m_82556_ is under 1.0E-6 is not normalised; Vec3.f_82478_
            // becomes the offset instead.
            ahead = ahead.m_82556_() < 1.0E-6 ? Vec3.f_82478_ : ahead.m_82541_().m_82490_(SMOKE_AHEAD);
            smoke.initSmoke(RVP_SmokeEntity.DEFAULT_RADIUS, RVP_SmokeEntity.DEFAULT_LIFETIME);
            smoke.m_146884_(vehicle.m_20182_().m_82549_(ahead));
            level.m_7967_(smoke);
            return RVP_GunnerActionResult.DISPATCHED;
        }
        // Flares and chaff share this path, and each decoy is given the type.
        for (int i = 0; i < DECOY_SALVO; i++) {
            // Spread evenly around the vehicle, thrown slightly upward.
            double angle = Math.PI * 2.0 * i / DECOY_SALVO + vehicle.m_146908_() * Math.PI / 180.0;
            // Each decoy gets 0.6 sideways and 0.2 upward, and vehicle.m_20184_() is added to
            // that.
            Vec3 velocity = new Vec3(Math.cos(angle) * DECOY_SPEED, 0.2, Math.sin(angle) * DECOY_SPEED)
                    .m_82549_(vehicle.m_20184_());
            RVP_DecoyEntity decoy = new RVP_DecoyEntity(RVP_Entities.RVP_DECOY.get(), level);
            decoy.initDecoy(type, vehicle, RVP_DecoyEntity.DEFAULT_LIFETIME, velocity);
            decoy.m_146884_(vehicle.m_20191_().m_82399_());
            level.m_7967_(decoy);
        }
        return RVP_GunnerActionResult.DISPATCHED;
    }

    /** The vehicle mod's own countermeasure: its first loaded grenade launcher. */
    public RVP_GunnerActionResult dispatchBase(GunnerEntity gunner, AbstractVehicle vehicle, @Nullable Entity threat) {
        // Unlike dispatchRvp, this does not require a ServerLevel, only that m_5776_ is false. The
        // weapon actions decide the result, including when no launcher is loaded.
        if (gunner == null || vehicle == null || vehicle.m_9236_().m_5776_()) {
            return RVP_GunnerActionResult.INVALID;
        }
        return this.weapons.fireCountermeasureWeapon(gunner, vehicle);
    }

    /** Switches the vehicle's active jammer on; UNSUPPORTED for a vehicle without one. */
    public RVP_GunnerActionResult activateEcm(GunnerEntity gunner, AbstractVehicle vehicle) {
        if (gunner == null || vehicle == null || !(vehicle.m_9236_() instanceof ServerLevel level)) {
            return RVP_GunnerActionResult.INVALID;
        }
        // A vehicle with no active ECM devices is refused before the jammer manager is called.
        if (RVP_VehicleHitboxFactorManager.INSTANCE.resolveEcmActiveDevices(vehicle).isEmpty()) {
            return RVP_GunnerActionResult.UNSUPPORTED;
        }
        RVP_EcmActiveManager.onVehicleJoin(vehicle, level);
        return RVP_GunnerActionResult.DISPATCHED;
    }
}
