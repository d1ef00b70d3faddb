/*
 * Registers vehicles with ECM_ACTIVE bones when they join a server level and maps each one to its
 * current decoy id. At the end of every server tick it visits each tracked vehicle that is still
 * alive. tick takes the largest ammo and vehicle jam radius over the jammers whose module still
 * works, marks hostile radar-homing rounds aimed at the vehicle inside the ammo radius, switches
 * off the vehicle mod's matching missiles, and keeps a decoy alive while the vehicle radius is
 * positive. onVehicleLeave removes the entry and discards that decoy.
 */
package org.zenmerio.rvp.ecm;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.compat.RVP_BaseAmmoCompat;
import org.zenmerio.rvp.config.VehicleUIPresetCache;
import org.zenmerio.rvp.entity.ecm.RVP_EcmDecoyEntity;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.vehicle.BoneEcmActiveConfig;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.vehicle.RVP_BoneModuleStateTable;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.weapon.MissileEntity;

/**
 * Active ECM jammers (ECM_ACTIVE bones). Each server tick, a vehicle whose jammer still works
 * jams the radar seekers of hostile rounds aimed at it within the ammo jam radius (they may not
 * reacquire), switches off the vehicle mod's active-radar missiles there, and, when it also jams
 * vehicles, keeps one false radar target (an ECM decoy) drifting away from it.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RVP_EcmActiveManager {
    /** How long a round's seeker stays jammed after it was last in range. */
    public static final int JAM_TICKS = 20;
    /**
     * Passed to initDecoy; keepDecoy spawns a replacement only once the previous decoy is no
     * longer alive.
     */
    public static final int DECOY_LIFETIME_TICKS = 200;
    public static final double DECOY_DRIFT_SPEED = 0.25D;

    /** Vehicles with jammers in a server level, and each one's live decoy (entity id, -1 for none). */
    private static final Map<UUID, Integer> VEHICLES = new ConcurrentHashMap<>();

    private RVP_EcmActiveManager() {
    }

    public static void onVehicleJoin(AbstractVehicle vehicle, ServerLevel level) {
        if (!RVP_VehicleHitboxFactorManager.INSTANCE.resolveEcmActiveDevices(vehicle).isEmpty()) {
            VEHICLES.putIfAbsent(vehicle.m_20148_(), -1);
        }
    }

    /** The vehicle stops jamming, and its false target goes with it. */
    public static void onVehicleLeave(AbstractVehicle vehicle, ServerLevel level) {
        Integer decoy = VEHICLES.remove(vehicle.m_20148_());
        // The entity is discarded only if the id still resolves in this level to a decoy, so an id
        // now held by another kind of entity is left alone.
        if (decoy != null && decoy >= 0 && level.m_6815_(decoy) instanceof RVP_EcmDecoyEntity entity) {
            entity.m_146870_();
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Only the END phase is used, so jamming is applied once per server tick.
        if (event.phase != TickEvent.Phase.END || server == null || VEHICLES.isEmpty()) return;
        for (ServerLevel level : server.m_129785_()) {
            // Every tracked UUID is looked up in every level; a vehicle is found only in its own
            // level, so each vehicle ticks once per server tick.
            for (UUID id : VEHICLES.keySet()) {
                if (level.m_8791_(id) instanceof AbstractVehicle vehicle && !vehicle.m_213877_() && !vehicle.isDestroyed()) {
                    tick(vehicle, level);
                }
            }
        }
    }

    static void tick(AbstractVehicle vehicle, ServerLevel level) {
        // Both radii start at zero, so a vehicle whose jammers are all destroyed jams nothing and
        // spawns no decoy.
        double ammoRadius = 0.0D;
        double vehicleRadius = 0.0D;
        for (Map.Entry<String, BoneEcmActiveConfig> device : RVP_VehicleHitboxFactorManager.INSTANCE.resolveEcmActiveDevices(vehicle).entrySet()) {
            if (RVP_BoneModuleStateTable.isModuleActive(vehicle.m_20148_(), device.getKey(), BoneModuleType.ECM_ACTIVE)) {
                // Each radius takes its own maximum, possibly from different jammers. Example:
                // working jammers with ammo radii 64 and 96 and vehicle radii 0 and 32 give 96 and
                // 32.
                ammoRadius = Math.max(ammoRadius, device.getValue().ammoJamRadius());
                vehicleRadius = Math.max(vehicleRadius, device.getValue().vehicleJamRadius());
            }
        }
        if (ammoRadius > 0.0D) {
            double radiusSq = ammoRadius * ammoRadius;
            // The box is a coarse prefilter; the squared-distance check below trims its corners.
            for (Entity entity : level.m_6249_(vehicle, vehicle.m_20191_().m_82400_(ammoRadius), Entity::m_6084_)) {
                if (entity.m_20280_(vehicle) > radiusSq) continue;
                if (entity instanceof RVP_BaseBullet bullet && bullet.getTargetEntity() == vehicle
                        && isRadarHoming(bullet.getRvpData()) && !isFriendly(vehicle, bullet.getShooterVehicle())) {
                    // The counter is set, not added to, on each tick the round is in range, so it
                    // stays at JAM_TICKS while the round is near.
                    bullet.ecmActiveJamRemainTick = JAM_TICKS;
                    bullet.ecmActiveNoReacquire = true;
                } else if (entity instanceof MissileEntity missile && missile.targetEntity == vehicle
                        && RVP_BaseAmmoCompat.isActiveRadarHoming(missile) && !RVP_BaseAmmoCompat.isFriendly(vehicle, missile)) {
                    RVP_BaseAmmoCompat.disableActiveRadar(missile);
                }
            }
        }
        if (vehicleRadius > 0.0D) {
            keepDecoy(vehicle, level);
        }
    }

    /** Spawns a false target drifting away level with the ground when the last one is gone. */
    private static void keepDecoy(AbstractVehicle vehicle, ServerLevel level) {
        Integer current = VEHICLES.get(vehicle.m_20148_());
        // The existing decoy is kept while it is alive in this level; otherwise a new one is
        // spawned, also when the stored id now points at some other entity.
        if (current != null && current >= 0 && level.m_6815_(current) instanceof RVP_EcmDecoyEntity decoy && decoy.m_6084_()) {
            return;
        }
        RVP_EcmDecoyEntity decoy = new RVP_EcmDecoyEntity(RVP_Entities.RVP_ECM_DECOY.get(), level);
        // The heading is random in [0, 2π) on the horizontal plane, and the drift vector has
        // length DECOY_DRIFT_SPEED.
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        Vec3 drift = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle)).m_82490_(DECOY_DRIFT_SPEED);
        // The nctr label is looked up only when the vehicle has an id; otherwise the decoy gets an
        // empty one.
        String nctr = vehicle.getVehicleId() == null ? "" : VehicleUIPresetCache.getNctrName(vehicle.getVehicleId());
        decoy.initDecoy(vehicle.m_19879_(), nctr, DECOY_LIFETIME_TICKS, drift);
        decoy.m_146884_(vehicle.m_20182_());
        level.m_7967_(decoy);
        // Recording the new id makes later ticks find this decoy instead of spawning another.
        VEHICLES.put(vehicle.m_20148_(), decoy.m_19879_());
    }

    private static boolean isRadarHoming(RVP_WeaponData data) {
        return data != null && data.isRadarHoming();
    }

    private static boolean isFriendly(AbstractVehicle vehicle, AbstractVehicle shooter) {
        // A round with no shooter vehicle is treated as hostile.
        return shooter != null && (shooter == vehicle || RVP_EcmIff.areVehiclesFriendly(vehicle, shooter));
    }
}
