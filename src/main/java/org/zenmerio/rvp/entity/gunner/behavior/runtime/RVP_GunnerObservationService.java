/*
 * Queries the world around one gunner's vehicle for its behaviours: nearby entities, which
 * vehicles hold a radar or RF lock on it, and the team and faction of others. Each instance is
 * bound to one gunner and vehicle, and every range grows the vehicle's m_20191_() box by the range
 * on each side. Lock sources come from the server vehicle index rather than an entity search, and
 * are filtered by box overlap and by the parts they carry.
 */
package org.zenmerio.rvp.entity.gunner.behavior.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.entity.gunner.ai.profile.RVP_EnumGunnerFaction;
import org.zenmerio.rvp.util.RVP_ServerVehicleIndex;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * What one gunner observes around its vehicle this tick: entities near it, who holds a radar lock
 * on it, and the teams and factions of others. Ranges are boxes around the vehicle, so their corners
 * reach further than the range.
 */
public final class RVP_GunnerObservationService {
    /**
     * Left out of candidates() so the gunner never counts as something around itself.
     */
    private final GunnerEntity gunner;
    /**
     * The own vehicle: the centre of every range box, and what lock sources must be locking.
     */
    private final AbstractVehicle vehicle;

    public RVP_GunnerObservationService(GunnerEntity gunner, AbstractVehicle vehicle) {
        this.gunner = gunner;
        this.vehicle = vehicle;
    }

    /** An entity's scoreboard team; a vehicle without one has its driver's. */
    @Nullable
    public Team team(@Nullable Entity entity) {
        if (entity == null) {
            return null;
        }
        // A vehicle falls back to its driver's team only when its own m_5647_() is null; a vehicle
        // with no driver gives null.
        if (entity.m_5647_() == null && entity instanceof AbstractVehicle other) {
            LivingEntity driver = other.getDriver();
            return driver == null ? null : driver.m_5647_();
        }
        return entity.m_5647_();
    }

    /** Live entities within the range box that pass the filter; never the own vehicle or the gunner. */
    public List<Entity> candidates(double range, Predicate<Entity> filter) {
        // The box grows by range on every side: with range 100, a candidate near a corner can be
        // about 173 blocks away in a straight line.
        AABB box = this.vehicle.m_20191_().m_82400_(range);
        // The own vehicle is passed as the entity to leave out, and the filter also drops the
        // gunner and anything failing m_6084_().
        return this.vehicle.m_9236_().m_6249_(this.vehicle, box,
                entity -> entity != this.gunner && entity.m_6084_() && filter.test(entity));
    }

    /**
     * Other vehicles within the range box locking this vehicle: with a radar that is on, or an RF
     * fire-control station, holding it as their lock.
     */
    public List<AbstractVehicle> radarLockSources(double range) {
        AABB box = this.vehicle.m_20191_().m_82400_(range);
        List<AbstractVehicle> sources = new ArrayList<>();
        // Scans every indexed vehicle in the level and keeps those whose box overlaps the range
        // box, so a large vehicle counts once any part of its box is inside.
        for (AbstractVehicle other : RVP_ServerVehicleIndex.getVehicles(this.vehicle.m_9236_())) {
            // Vehicles that fail m_6084_() or are destroyed are never reported, even when they
            // still hold a lock.
            if (other != this.vehicle && other.m_6084_() && !other.isDestroyed()
                    && other.m_20191_().m_82381_(box) && locks(other)) {
                sources.add(other);
            }
        }
        return sources;
    }

    private boolean locks(AbstractVehicle other) {
        for (PartUnit<?> part : other.getPartUnits()) {
            // A radar counts only while it is on; a lock held by a radar that is off is ignored.
            if ((Object) part instanceof RadarUnit radar && radar.isOn() && radar.getLockedEntity() == this.vehicle) {
                return true;
            }
            // A weapon station counts only with an RF fire-control sensor; stations with other
            // sensor types are ignored even when they hold the lock.
            if (part instanceof WeaponUnit unit && unit.getLockedEntity() == this.vehicle
                    && unit.getFireControlSensorType() == WeaponUnitData.FireControlSensorType.RF) {
                return true;
            }
        }
        return false;
    }

    /** The faction of the AI gunner driving the vehicle; null when no gunner drives it. */
    @Nullable
    public RVP_EnumGunnerFaction faction(AbstractVehicle other) {
        // Only a GunnerEntity driver has a faction, so players and empty vehicles give null.
        return other.getDriver() instanceof GunnerEntity driver ? driver.getProfileFaction() : null;
    }
}
