/*
 * An immutable snapshot handed to every behaviour for one tick, so all behaviours of a stage read
 * the same inputs. The with-methods copy it with one field swapped, for example the target chosen
 * by an earlier stage. Capabilities are fixed in the snapshot and queried through has().
 */
package org.zenmerio.rvp.entity.gunner.behavior.api;

import java.util.Set;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.entity.gunner.ai.profile.GunnerProfile;
import org.zenmerio.rvp.entity.gunner.behavior.runtime.RVP_GunnerObservationService;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * What a behaviour sees this tick: the gunner, its vehicle and weapon station, the profile, the
 * world around it, the current target, the vehicle's height above ground and the game time.
 */
public record RVP_GunnerBehaviorContext(
        GunnerEntity gunner,
        AbstractVehicle vehicle,
        @Nullable WeaponUnit weaponUnit,
        GunnerProfile profile,
        RVP_GunnerObservationService observations,
        @Nullable Entity target,
        double vehicleAgl,
        long gameTime,
        Set<Capability> capabilities
) {
    /**
     * The set given to a context is what has() tests, so a behaviour's applicability can depend on
     * it without looking at the vehicle.
     */
    public enum Capability {
        /** The gunner operates a weapon station. */
        WEAPON_UNIT,
        /** The gunner sits in the driver seat. */
        DRIVER,
        /** The gunner drives, and its profile lets it. */
        DRIVER_AI,
        /** A tracked or wheeled vehicle. */
        GROUND_VEHICLE,
        /**
         * Fixed-wing vehicle.
         */
        FIXED_WING,
        /**
         * Rotary-wing vehicle.
         */
        ROTARY_WING,
        /** A ground vehicle whose weapons are all missiles or rockets. */
        LAUNCHER
    }

    /**
     * Tests only the stored set; nothing is worked out again from the vehicle.
     */
    public boolean has(Capability capability) {
        return this.capabilities.contains(capability);
    }

    /**
     * Every other field, the capability set included, is carried over by reference.
     */
    public RVP_GunnerBehaviorContext withProfile(GunnerProfile profile) {
        return new RVP_GunnerBehaviorContext(this.gunner, this.vehicle, this.weaponUnit, profile, this.observations,
                this.target, this.vehicleAgl, this.gameTime, this.capabilities);
    }

    /**
     * A null target yields a context with no target; every other field is kept.
     */
    public RVP_GunnerBehaviorContext withTarget(@Nullable Entity target) {
        return new RVP_GunnerBehaviorContext(this.gunner, this.vehicle, this.weaponUnit, this.profile, this.observations,
                target, this.vehicleAgl, this.gameTime, this.capabilities);
    }
}
