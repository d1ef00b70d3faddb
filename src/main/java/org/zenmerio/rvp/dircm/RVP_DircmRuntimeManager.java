/*
 * Keeps a table of DIRCM turrets per vehicle, built from the vehicle's bone modules when it joins
 * a server level and dropped when it leaves. tick runs per vehicle: it collects threats nearest
 * first, then lets each working turret keep its current round or take the nearest round no turret
 * has claimed this tick, and after DWELL_TICKS consecutive ticks on one round it jams that round.
 * tickBaseInfraredJams blinds the vehicle mod's missiles level-wide with no dwell,
 * tickJammedProjectile clears the target of any round still flagged, and onEntityLeave frees
 * turrets whose round is gone.
 */
package org.zenmerio.rvp.dircm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.compat.RVP_BaseAmmoCompat;
import org.zenmerio.rvp.ecm.RVP_EcmIff;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.vehicle.BoneModuleType;
import org.zenmerio.rvp.vehicle.RVP_BoneModuleStateTable;
import org.zenmerio.rvp.weapon.damage.RVP_VehicleHitboxFactorManager;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.weapon.MissileEntity;

/**
 * Directional infrared countermeasures. Each DIRCM bone of a vehicle is one turret: it picks the
 * nearest hostile infrared-homing round closing on its vehicle within RANGE and irradiates it; after
 * DWELL_TICKS on the same round the round's seeker is jammed (it drops its target and may not be
 * handed a new one). The vehicle mod's infrared missiles are blinded at once.
 */
public final class RVP_DircmRuntimeManager {
    /**
     * Distances are compared squared against RANGE * RANGE; the box grown by RANGE is only a
     * coarse prefilter, because its corners reach beyond RANGE.
     */
    public static final double RANGE = 256.0D;
    public static final int DWELL_TICKS = 10;

    /** A turret's current round (entity id, -1 for none) and how long it has irradiated it. */
    static final class Channel {
        int targetId = -1;
        int dwell;

        void reset() {
            targetId = -1;
            dwell = 0;
        }
    }

    /** Vehicle UUID to its DIRCM turrets by bone, for vehicles with DIRCM in a server level. */
    private static final Map<UUID, Map<String, Channel>> VEHICLES = new ConcurrentHashMap<>();

    private RVP_DircmRuntimeManager() {
    }

    public static void onVehicleJoin(AbstractVehicle vehicle, ServerLevel level) {
        // Bone order in this LinkedHashMap decides which turret picks first in tick, and so which
        // one gets the nearest free round.
        Map<String, Channel> channels = new LinkedHashMap<>();
        RVP_VehicleHitboxFactorManager.INSTANCE.resolveBoneModules(vehicle).forEach((bone, modules) -> {
            if (modules.contains(BoneModuleType.DIRCM)) channels.put(bone, new Channel());
        });
        // A rejoin with DIRCM bones replaces the channels outright, so every dwell count starts
        // again from zero.
        if (channels.isEmpty()) {
            VEHICLES.remove(vehicle.m_20148_());
        } else {
            VEHICLES.put(vehicle.m_20148_(), channels);
        }
    }

    public static void onVehicleLeave(AbstractVehicle vehicle, ServerLevel level) {
        VEHICLES.remove(vehicle.m_20148_());
    }

    /** A round (or anything) that leaves frees every turret aimed at it. */
    public static void onEntityLeave(Entity entity) {
        // Every vehicle's turrets are scanned; a reset turret picks a new round on its next tick.
        int id = entity.m_19879_();
        for (Map<String, Channel> channels : VEHICLES.values()) {
            for (Channel channel : channels.values()) {
                if (channel.targetId == id) channel.reset();
            }
        }
    }

    public static void tick(AbstractVehicle vehicle) {
        Map<String, Channel> channels = VEHICLES.get(vehicle.m_20148_());
        // A vehicle with no turrets, or a call made on the client, does nothing.
        if (channels == null || !(vehicle.m_9236_() instanceof ServerLevel level)) return;
        List<RVP_BaseBullet> threats = threats(vehicle, level);
        // Ids claimed this tick. A turret choosing a new round skips any round already claimed by
        // a bone earlier in map order.
        Set<Integer> taken = new HashSet<>();
        for (Map.Entry<String, Channel> entry : channels.entrySet()) {
            Channel channel = entry.getValue();
            // A destroyed turret stops irradiating.
            if (!RVP_BoneModuleStateTable.isModuleActive(vehicle.m_20148_(), entry.getKey(), BoneModuleType.DIRCM)) {
                channel.reset();
                continue;
            }
            RVP_BaseBullet target = null;
            // The turret keeps its round only while that round is still in the threat list; a
            // round that has turned away, been jammed or left RANGE drops out, and the turret
            // resets below.
            for (RVP_BaseBullet threat : threats) {
                if (threat.m_19879_() == channel.targetId) target = threat;
            }
            // Example: with threats at 40 and 90 blocks and the 40-block round claimed by an
            // earlier bone, this turret takes the 90-block round and starts at dwell 0.
            if (target == null) {
                channel.reset();
                for (RVP_BaseBullet threat : threats) {
                    if (!taken.contains(threat.m_19879_())) {
                        target = threat;
                        break;
                    }
                }
                if (target == null) continue;
                channel.targetId = target.m_19879_();
            }
            taken.add(target.m_19879_());
            // The pre-increment counts this tick too, so with DWELL_TICKS 10 the jam lands on the
            // tenth consecutive tick on the same round. The reset frees the turret, and the jammed
            // round no longer counts as a threat.
            if (++channel.dwell >= DWELL_TICKS) {
                jam(target);
                channel.reset();
            }
        }
    }

    /** The vehicle mod's infrared missiles closing on a DIRCM vehicle of this level lose their target. */
    public static void tickBaseInfraredJams(ServerLevel level) {
        // Each tracked UUID is looked up in this level; vehicles that are in other levels are not
        // found and are skipped.
        for (UUID id : VEHICLES.keySet()) {
            // At least one working turret is needed, but there is no dwell and no turret
            // assignment: every qualifying missile is blinded in the same tick.
            if (!(level.m_8791_(id) instanceof AbstractVehicle vehicle) || !hasLiveTurret(vehicle)) continue;
            for (Entity entity : level.m_6249_(vehicle, vehicle.m_20191_().m_82400_(RANGE),
                    e -> e instanceof MissileEntity missile && missile.targetEntity == vehicle)) {
                MissileEntity missile = (MissileEntity) entity;
                if (missile.m_20280_(vehicle) <= RANGE * RANGE && RVP_BaseAmmoCompat.isInfraredHoming(missile)
                        && !RVP_BaseAmmoCompat.isFriendly(vehicle, missile)) {
                    RVP_BaseAmmoCompat.blindInfrared(missile);
                }
            }
        }
    }

    /** A jammed round stays blind: no target while jammed or while it may not be redesignated. */
    public static void tickJammedProjectile(RVP_BaseBullet bullet) {
        // Any target set after the jam is cleared again for as long as either the flag or the
        // countdown holds.
        if ((bullet.dircmJammed || bullet.dircmNoRedesignateTick > 0) && bullet.getTargetEntity() != null) {
            bullet.setTargetEntity(null);
        }
    }

    static void jam(RVP_BaseBullet bullet) {
        bullet.dircmJammed = true;
        // Setting both fields lets tickJammedProjectile keep the seeker blank even after the flag
        // is cleared while the countdown runs.
        bullet.dircmNoRedesignateTick = RVP_BaseBullet.DIRCM_NO_REDESIGNATE_TICKS;
        bullet.setTargetEntity(null);
    }

    private static boolean hasLiveTurret(AbstractVehicle vehicle) {
        Map<String, Channel> channels = VEHICLES.get(vehicle.m_20148_());
        if (channels == null) return false;
        for (String bone : channels.keySet()) {
            if (RVP_BoneModuleStateTable.isModuleActive(vehicle.m_20148_(), bone, BoneModuleType.DIRCM)) return true;
        }
        return false;
    }

    /** Hostile, not yet jammed, infrared-homing rounds aimed at the vehicle within RANGE, nearest first. */
    private static List<RVP_BaseBullet> threats(AbstractVehicle vehicle, ServerLevel level) {
        AABB area = vehicle.m_20191_().m_82400_(RANGE);
        List<RVP_BaseBullet> threats = new ArrayList<>();
        for (Entity entity : level.m_6249_(vehicle, area, e -> e instanceof RVP_BaseBullet && e.m_6084_())) {
            RVP_BaseBullet bullet = (RVP_BaseBullet) entity;
            // Only rounds whose current target is this very vehicle count; rounds already jammed,
            // out of RANGE or fired by a friendly vehicle are skipped.
            if (bullet.dircmJammed || bullet.getTargetEntity() != vehicle || !isInfraredHoming(bullet.getRvpData())
                    || bullet.m_20280_(vehicle) > RANGE * RANGE
                    || isFriendly(vehicle, bullet.getShooterVehicle())) {
                continue;
            }
            threats.add(bullet);
        }
        // Each distance is computed once into a map so the comparator does not recompute it on
        // every comparison.
        Map<RVP_BaseBullet, Double> distance = new HashMap<>();
        threats.forEach(bullet -> distance.put(bullet, bullet.m_20280_(vehicle)));
        threats.sort((a, b) -> Double.compare(distance.get(a), distance.get(b)));
        return threats;
    }

    private static boolean isInfraredHoming(@Nullable RVP_WeaponData data) {
        // AIR guidance counts as infrared-homing here, alongside IR.
        return data != null && (data.usesGuidanceType(RVP_EnumGuidanceType.IR) || data.usesGuidanceType(RVP_EnumGuidanceType.AIR));
    }

    private static boolean isFriendly(AbstractVehicle vehicle, @Nullable AbstractVehicle shooter) {
        // A round with no shooter vehicle is treated as hostile; rounds from the vehicle itself or
        // from an allied vehicle are not.
        return shooter != null && (shooter == vehicle || RVP_EcmIff.areVehiclesFriendly(vehicle, shooter));
    }
}
