/*
 * Decides who an AI gunner regards as hostile and picks its targets. findBestTarget scores hostile
 * living entities and vehicles around the station. The findAmmoThreat overloads, and
 * findCiwsTarget, return the nearest dangerous round closing on the vehicle. isHostile,
 * isFriendlyAmmoOwner and factionsHostile hold the friend-or-foe rules both searches share.
 * Candidate entities and team lookups come from the observation service passed in, except in
 * isValidDesignationTarget, which builds its own.
 */
package org.zenmerio.rvp.entity.gunner.ai;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.ecm.RVP_EcmIff;
import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.rvp.entity.gunner.ai.profile.GunnerProfile;
import org.zenmerio.rvp.entity.gunner.ai.profile.RVP_EnumGunnerFaction;
import org.zenmerio.rvp.entity.gunner.behavior.runtime.RVP_GunnerObservationService;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.weapon.AerialBombEntity;
import org.zenmerio.vehicle.entity.weapon.AmmoEntity;
import org.zenmerio.vehicle.entity.weapon.MissileEntity;
import org.zenmerio.vehicle.entity.weapon.RocketEntity;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Who an AI gunner fights and which target it picks. Factions: ENEMY gunners fight FRIENDLY and
 * TEAM gunners and players; FRIENDLY ones fight ENEMY gunners and monsters; TEAM ones fight ENEMY
 * gunners, monsters, and gunners and players outside their scoreboard team. Allied teams, the
 * gunner's owner and its own crew are never targets, nor are players in creative or spectator.
 */
public final class GunnerTargeting {
    /** cos 60°: ammo counts as inbound when it flies within 60° of the line to the vehicle. */
    private static final double INBOUND_COS = 0.5;

    private GunnerTargeting() {
    }

    /**
     * The best hostile target within the profile's search radius: the lowest distance plus 32 per
     * radian off the station's barrel (distance alone for a station that turns all round). A vehicle
     * is the target, not its crew; a vehicle nobody hostile rides is none.
     */
    @Nullable
    public static Entity findBestTarget(GunnerEntity gunner, AbstractVehicle vehicle, WeaponUnit weaponUnit,
            GunnerProfile profile, RVP_GunnerObservationService observations) {
        double radius = profile.getSearchRadius();
        // Distance and angle are measured from the station's pivot, not the vehicle's centre. A
        // yaw span of 360° or more marks an all-round station.
        Vec3 origin = weaponUnit.worldPivotPosition();
        Vec3 barrel = weaponUnit.worldVec().m_82541_();
        boolean allRound = weaponUnit.getYRotMax() - weaponUnit.getYRotMin() >= 360.0F;
        Entity best = null;
        double bestScore = Double.MAX_VALUE;
        for (Entity candidate : observations.candidates(radius,
                entity -> (entity instanceof LivingEntity || entity instanceof AbstractVehicle)
                        && !(entity.m_20202_() instanceof AbstractVehicle))) {
            // Aims at the centre of the bounding box. Distance is checked again against the exact
            // radius after the candidate query.
            Vec3 aim = candidate.m_20191_().m_82399_().m_82546_(origin);
            double distance = aim.m_82553_();
            if (distance > radius || !isHostile(gunner, vehicle, candidate, observations)) {
                continue;
            }
            // The angle in radians comes from the dot product of the unit aim vector and the unit
            // barrel vector. The clamp keeps acos valid when rounding pushes the product just past
            // ±1, and a target at the pivot counts as dead ahead. Example: barrel along +x and aim
            // (0,0,10) give a dot product of 0, so the angle is π/2.
            double angle = distance < 1.0E-6 ? 0.0 : Math.acos(Math.max(-1.0, Math.min(1.0, aim.m_82490_(1.0 / distance).m_82526_(barrel))));
            double score = RVP_GunnerTargetScore.score(distance, angle, allRound);
            // Strict less-than keeps the first of two equal scores.
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /** The nearest hostile dangerous round flying at the vehicle within the profile's CIWS range. */
    @Nullable
    public static AmmoEntity findCiwsTarget(GunnerEntity gunner, AbstractVehicle vehicle, RVP_GunnerObservationService observations) {
        // All three ranges are the profile's CIWS range, so homing missiles, other missiles and
        // other rounds are all judged at one distance.
        double range = gunner.getProfile().getCiwsRange();
        return findAmmoThreat(gunner, vehicle, range, range, range, observations);
    }

    @Nullable
    public static AmmoEntity findAmmoThreat(GunnerEntity gunner, AbstractVehicle vehicle, double range,
            RVP_GunnerObservationService observations) {
        return findAmmoThreat(gunner, vehicle, range, range, range, observations);
    }

    /**
     * The nearest hostile dangerous round: a missile homing on this vehicle within homingRange, another
     * missile flying at it within missileRange, any other round flying at it within ammoRange.
     */
    @Nullable
    public static AmmoEntity findAmmoThreat(GunnerEntity gunner, AbstractVehicle vehicle, double ammoRange,
            double missileRange, double homingRange, RVP_GunnerObservationService observations) {
        Team vehicleTeam = observations.team(vehicle);
        Team gunnerTeam = observations.team(gunner);
        Vec3 center = vehicle.m_20191_().m_82399_();
        // The query uses the largest of the three ranges; each round is then held to its own range
        // below.
        double reach = Math.max(ammoRange, Math.max(missileRange, homingRange));
        AmmoEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        for (Entity entity : observations.candidates(reach, candidate -> candidate instanceof AmmoEntity)) {
            AmmoEntity ammo = (AmmoEntity) entity;
            // Rounds whose vehicle is this vehicle are skipped, as are plain bullets and shells,
            // and rounds from a friendly owner.
            if (ammo.vehicle == vehicle || !isDangerousAmmo(ammo)
                    || isFriendlyAmmoOwner(gunner, vehicle, vehicleTeam, gunnerTeam, ammo.m_19749_())) {
                continue;
            }
            double distanceSqr = ammo.m_20182_().m_82557_(center);
            boolean homing = ammo instanceof MissileEntity missile && missile.targetEntity == vehicle;
            // A missile homing on this vehicle uses homingRange and counts even when it is not yet
            // pointed at the vehicle. Other missiles use missileRange, and rockets and bombs use
            // ammoRange; both of these must be inbound. Example: with homingRange 200 and
            // missileRange 100, a homing missile 150 away qualifies and a non-homing one does not.
            double range = homing ? homingRange : ammo instanceof MissileEntity ? missileRange : ammoRange;
            // Squared distance is compared with squared range, so no square root is taken.
            if (distanceSqr > range * range || !homing && !isInbound(ammo, center)) {
                continue;
            }
            if (distanceSqr < bestSqr) {
                bestSqr = distanceSqr;
                best = ammo;
            }
        }
        return best;
    }

    /** Missiles, rockets and bombs; plain bullets and shells are nothing a countermeasure stops. */
    public static boolean isDangerousAmmo(AmmoEntity ammo) {
        return ammo instanceof MissileEntity || ammo instanceof RocketEntity || ammo instanceof AerialBombEntity;
    }

    /**
     * Fired by this gunner, its vehicle or crew, its owner, someone of an allied team, or a gunner
     * of a faction at peace with it.
     */
    public static boolean isFriendlyAmmoOwner(GunnerEntity gunner, AbstractVehicle vehicle, @Nullable Team vehicleTeam,
            @Nullable Team gunnerTeam, @Nullable Entity owner) {
        // An unknown owner is not friendly, so a round with no owner counts as a threat.
        if (owner == null) {
            return false;
        }
        if (owner == gunner || owner == vehicle || owner.m_20202_() == vehicle || gunner.isOwnedBy(owner)) {
            return true;
        }
        // A vehicle's team is taken from its driver when it has one, otherwise from the vehicle
        // itself.
        Team ownerTeam = owner instanceof AbstractVehicle ownerVehicle && ownerVehicle.getDriver() != null
                ? ownerVehicle.getDriver().m_5647_() : owner.m_5647_();
        // Being allied with either the vehicle's team or the gunner's team is enough.
        if (RVP_EcmIff.areTeamsAllied(ownerTeam, vehicleTeam) || RVP_EcmIff.areTeamsAllied(ownerTeam, gunnerTeam)) {
            return true;
        }
        // A driverless vehicle gives a null shooter, which is not a gunner, so faction peace never
        // applies to it.
        Entity shooter = owner instanceof AbstractVehicle ownerVehicle ? ownerVehicle.getDriver() : owner;
        return shooter instanceof GunnerEntity other && !factionsHostile(gunner, other);
    }

    /** A relay's contact the gunner may take: alive, hostile and within the profile's designation range. */
    public static boolean isValidDesignationTarget(GunnerEntity gunner, AbstractVehicle vehicle, Entity target,
            GunnerProfile profile) {
        if (target == null || !target.m_6084_()) {
            return false;
        }
        double range = profile.getDesignationRange();
        // Range is measured from the vehicle, not the station pivot, and compared squared: a range
        // of 100 allows a squared distance up to 10000. A fresh observation service is built
        // because this method takes none.
        return target.m_20280_(vehicle) <= range * range
                && isHostile(gunner, vehicle, target, new RVP_GunnerObservationService(gunner, vehicle));
    }

    public static boolean isHostile(GunnerEntity gunner, AbstractVehicle vehicle, Entity target,
            RVP_GunnerObservationService observations) {
        // The gunner, its vehicle, that vehicle's riders and dead entities are never hostile.
        if (target == null || target == gunner || target == vehicle || target.m_20202_() == vehicle || !target.m_6084_()) {
            return false;
        }
        // A vehicle is hostile only when at least one of its riders is hostile under these same
        // rules. An empty or all-friendly vehicle is not, and a destroyed one never is.
        if (target instanceof AbstractVehicle other) {
            if (other.isDestroyed()) {
                return false;
            }
            for (Entity crew : other.m_20197_()) {
                if (isHostile(gunner, vehicle, crew, observations)) {
                    return true;
                }
            }
            return false;
        }
        // Ownership and allied teams come before faction, so an allied player or gunner is spared
        // whatever its faction.
        if (gunner.isOwnedBy(target) || RVP_EcmIff.areTeamsAllied(observations.team(gunner), target.m_5647_())) {
            return false;
        }
        RVP_EnumGunnerFaction faction = gunner.getProfileFaction();
        if (target instanceof GunnerEntity other) {
            return factionsHostile(gunner, other);
        }
        if (target instanceof Player player) {
            if (player.m_5833_() || player.m_7500_()) {
                return false;
            }
            // FRIENDLY gunners never target players. TEAM gunners target players whose team is not
            // allied with the gunner's own.
            return faction == RVP_EnumGunnerFaction.ENEMY
                    || faction == RVP_EnumGunnerFaction.TEAM && !RVP_EcmIff.areTeamsAllied(gunner.m_5647_(), player.m_5647_());
        }
        // Any other living entity is hostile only when it is an Enemy and the gunner is FRIENDLY
        // or TEAM. Non-Enemy mobs are never targets.
        return target instanceof Enemy && faction != RVP_EnumGunnerFaction.ENEMY;
    }

    /** ENEMY against FRIENDLY and TEAM, FRIENDLY against ENEMY, TEAM against ENEMY and other teams. */
    private static boolean factionsHostile(GunnerEntity gunner, GunnerEntity other) {
        RVP_EnumGunnerFaction source = gunner.getProfileFaction();
        RVP_EnumGunnerFaction target = other.getProfileFaction();
        // Two FRIENDLY gunners never fight each other, and neither do two ENEMY gunners. TEAM
        // gunners fight each other only across teams that are not allied.
        return switch (source) {
            case ENEMY -> target == RVP_EnumGunnerFaction.FRIENDLY || target == RVP_EnumGunnerFaction.TEAM;
            case FRIENDLY -> target == RVP_EnumGunnerFaction.ENEMY;
            case TEAM -> target == RVP_EnumGunnerFaction.ENEMY || target == RVP_EnumGunnerFaction.TEAM
                    && !RVP_EcmIff.areTeamsAllied(gunner.m_5647_(), other.m_5647_());
        };
    }

    private static boolean isInbound(Entity ammo, Vec3 center) {
        Vec3 velocity = ammo.m_20184_();
        Vec3 toVehicle = center.m_82546_(ammo.m_20182_());
        // A round that is nearly still, or already at the centre (squared length under 1e-4, so
        // under 0.01 blocks), counts as inbound only when it sits at the centre. A round hovering
        // anywhere else does not.
        if (velocity.m_82556_() < 1.0E-4 || toVehicle.m_82556_() < 1.0E-4) {
            return toVehicle.m_82556_() < 1.0E-4;
        }
        // The dot product of the two unit vectors is the cosine of the angle between them. A
        // heading 45° off gives about 0.71 and counts; one 90° off gives 0 and does not.
        return velocity.m_82541_().m_82526_(toVehicle.m_82541_()) >= INBOUND_COS;
    }
}
