/*
 * Tracks loitering vehicles in a concurrent map keyed by vehicle UUID, mirrored into each
 * vehicle's persistent data. start and toggle add or remove entries and report the change to
 * clients through RVP_UavLoiterTickService. That service's tick calls resumePersisted for vehicles
 * in the world, reads loiters() to fly them, and drops entries whose vehicle is unfit. The map is
 * static and outlives levels, so clearAll empties it when the server stops. The persistent copy
 * lets resumePersisted rebuild it afterwards.
 */
package org.zenmerio.rvp.uav;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.config.RVP_LoiterConfig;
import org.zenmerio.rvp.config.RVP_LoiterConfigCache;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;

/**
 * Fixed-wing vehicles circling a point on their own (loiter). While a vehicle loiters, its
 * controls belong to the loiter, so other autopilots leave it alone. The orbit is also kept in the
 * vehicle's persistent data, so a saved vehicle resumes it.
 */
public final class RVP_UavLoiterManager {
    private static final String PERSISTENT_TAG = "rvpUavLoiter";
    /**
     * Whether a UUID is present here is what toggle and isControlLocked treat as loitering.
     */
    private static final Map<UUID, Loiter> LOITERS = new ConcurrentHashMap<>();

    /** The orbit: its centre (y unused), radius and the altitude flown. */
    public record Loiter(Vec3 center, double radius, double altitude) {
        /**
         * Stores all three centre coordinates, although flying ignores y, so that load rebuilds
         * the same Vec3.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128347_("x", center.f_82479_);
            tag.m_128347_("y", center.f_82480_);
            tag.m_128347_("z", center.f_82481_);
            tag.m_128347_("radius", radius);
            tag.m_128347_("altitude", altitude);
            return tag;
        }

        static Loiter load(CompoundTag tag) {
            return new Loiter(new Vec3(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z")),
                    tag.m_128459_("radius"), tag.m_128459_("altitude"));
        }
    }

    private RVP_UavLoiterManager() {
    }

    /** Fixed wing with a configured loiter entry, as the client's loiter card shows. */
    public static boolean isApplicable(AbstractVehicle vehicle) {
        return vehicle instanceof FixedWingVehicle && RVP_LoiterConfigCache.get(vehicle.getVehicleId()).isConfigured();
    }

    /** The rider of an applicable, intact vehicle starts a loiter around where it is, or ends it. */
    public static void toggle(ServerPlayer player, AbstractVehicle vehicle) {
        // Only the vehicle's current rider can toggle: the player's vehicle must be this very
        // entity.
        if (player.m_20202_() != vehicle || vehicle.isDestroyed() || !isApplicable(vehicle)) return;
        // Stopping releases the controls and tells clients first. It then drops both the map entry
        // and the saved copy; otherwise resumePersisted would put the orbit back on the next tick.
        if (get(vehicle.m_20148_()) != null) {
            RVP_UavLoiterTickService.stopLoiterAndResetControls(vehicle);
            remove(vehicle.m_20148_());
            clearPersistent(vehicle);
        } else {
            start(vehicle);
        }
    }

    /** Orbits the vehicle's position at the configured radius, the altitude offset above ground. */
    public static boolean start(AbstractVehicle vehicle) {
        if (vehicle.isDestroyed() || !isApplicable(vehicle)) return false;
        RVP_LoiterConfig config = RVP_LoiterConfigCache.get(vehicle.getVehicleId());
        // The altitude is the height-map ground under the vehicle plus the configured offset,
        // fixed at start. For example, ground 64 with offset 40 gives an orbit at y 104, wherever
        // the terrain goes afterwards.
        int ground = vehicle.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, vehicle.m_146903_(), vehicle.m_146907_());
        // The centre is the vehicle's own position, so it starts at distance 0, where fly keeps
        // its current heading until it drifts off.
        Loiter loiter = new Loiter(vehicle.m_20182_(), config.radius(), ground + config.altitudeOffset());
        // Calling start again overwrites the orbit. The map entry and the saved copy are written
        // together so the two agree.
        LOITERS.put(vehicle.m_20148_(), loiter);
        vehicle.getPersistentData().m_128365_(PERSISTENT_TAG, loiter.save());
        RVP_UavLoiterTickService.syncLoitering(vehicle, true);
        return true;
    }

    @Nullable
    public static Loiter get(UUID vehicleUuid) {
        return vehicleUuid == null ? null : LOITERS.get(vehicleUuid);
    }

    /** A loitering vehicle's controls are held by the loiter. */
    public static boolean isControlLocked(UUID vehicleUuid) {
        return get(vehicleUuid) != null;
    }

    public static void remove(UUID vehicleUuid) {
        // Clears only the map. Unless clearPersistent also runs, resumePersisted restores the
        // orbit on the next tick.
        if (vehicleUuid != null) LOITERS.remove(vehicleUuid);
    }

    public static void clearPersistent(AbstractVehicle vehicle) {
        vehicle.getPersistentData().m_128473_(PERSISTENT_TAG);
    }

    /** A saved orbit of a vehicle back in the world, taken up again. */
    static void resumePersisted(AbstractVehicle vehicle) {
        // Skips vehicles already in the map. The per-tick call therefore never resets an active
        // orbit or resends the sync.
        if (!LOITERS.containsKey(vehicle.m_20148_()) && vehicle.getPersistentData().m_128425_(PERSISTENT_TAG, 10)) {
            LOITERS.put(vehicle.m_20148_(), Loiter.load(vehicle.getPersistentData().m_128469_(PERSISTENT_TAG)));
            RVP_UavLoiterTickService.syncLoitering(vehicle, true);
        }
    }

    /**
     * Returns the live map, not a copy. The tick copies it before iterating because it removes
     * entries during the loop.
     */
    static Map<UUID, Loiter> loiters() {
        return LOITERS;
    }

    static void clearAll() {
        LOITERS.clear();
    }
}
