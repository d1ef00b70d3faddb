/*
 * Keeps, for each server level, an insertion-ordered set of vehicles, updated by join and leave
 * events under a single lock on the map. getVehicles hands out filtered snapshots.
 * mergeWithVehicleIndex uses those snapshots to add vehicles that an area query missed. Levels are
 * weak keys, so an unreferenced level's set can be dropped, and clearLevel and clearAll remove
 * entries directly.
 */
package org.zenmerio.rvp.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * The vehicles of each server level, kept as they join and leave, so per-tick passes need not scan
 * every entity. Client levels are not indexed.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_ServerVehicleIndex {
    /**
     * WeakHashMap has no locking of its own, so every access synchronizes on this map.
     */
    private static final Map<Level, Set<AbstractVehicle>> VEHICLES = new WeakHashMap<>();

    private RVP_ServerVehicleIndex() {
    }

    /** LOWEST and not on cancelled events, so only vehicles that really join are indexed. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-side levels are skipped. The LinkedHashSet keeps join order and ignores a vehicle
        // that joins twice.
        if (event.getEntity() instanceof AbstractVehicle vehicle && !event.getLevel().m_5776_()) {
            synchronized (VEHICLES) {
                VEHICLES.computeIfAbsent(event.getLevel(), level -> new LinkedHashSet<>()).add(vehicle);
            }
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof AbstractVehicle vehicle) {
            synchronized (VEHICLES) {
                Set<AbstractVehicle> vehicles = VEHICLES.get(event.getLevel());
                // A leave from a level that was never indexed does nothing.
                if (vehicles != null) vehicles.remove(vehicle);
            }
        }
    }

    /** A snapshot in join order; removed vehicles still indexed are left out. */
    public static List<AbstractVehicle> getVehicles(Level level) {
        synchronized (VEHICLES) {
            Set<AbstractVehicle> vehicles = VEHICLES.get(level);
            if (vehicles == null) return List.of();
            List<AbstractVehicle> out = new ArrayList<>(vehicles.size());
            for (AbstractVehicle vehicle : vehicles) {
                // A vehicle marked removed but still in the set is left out of the snapshot.
                if (!vehicle.m_213877_()) out.add(vehicle);
            }
            // The copy is made under the lock, so callers can iterate it without the lock while
            // the index changes.
            return Collections.unmodifiableList(out);
        }
    }

    /**
     * The base list plus indexed vehicles of the level whose box touches the area and that pass the
     * filter; an entity already in the base list is not added twice.
     */
    public static List<Entity> mergeWithVehicleIndex(Level level, AABB area, List<? extends Entity> base, Predicate<Entity> filter) {
        List<Entity> result = new ArrayList<>(base);
        Set<Integer> ids = new HashSet<>();
        // Duplicates are detected by entity id, not by object equality.
        base.forEach(entity -> ids.add(entity.m_19879_()));
        for (AbstractVehicle vehicle : getVehicles(level)) {
            // Only living vehicles are added, and the caller's filter runs last, after the id and
            // box checks.
            if (vehicle.m_6084_() && !ids.contains(vehicle.m_19879_()) && vehicle.m_20191_().m_82381_(area) && filter.test(vehicle)) {
                ids.add(vehicle.m_19879_());
                result.add(vehicle);
            }
        }
        return result;
    }

    public static void clearLevel(Level level) {
        synchronized (VEHICLES) {
            // Drops the whole set. That level's vehicles come back only through later join events.
            VEHICLES.remove(level);
        }
    }

    public static void clearAll() {
        synchronized (VEHICLES) {
            VEHICLES.clear();
        }
    }
}
