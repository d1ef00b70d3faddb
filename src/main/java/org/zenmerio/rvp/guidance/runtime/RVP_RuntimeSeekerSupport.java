/*
 * Decides which entity a guided projectile's seeker may hold or pick up, and runs the seeker
 * scans. Each scan gathers live entities of one kind inside a box around the projectile, sized
 * from the acquire range. It passes each one through acquireEntity, which first applies
 * validateEntity and then adds the range and block line-of-sight tests, and it returns the one
 * with the lowest ranking key. Infrared scans rank by negated heat, so the hottest wins; radar and
 * anti-radiation scans rank by angle off the nose. The class holds no state, so its methods may be
 * called in any order.
 */
package org.zenmerio.rvp.guidance.runtime;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.countermeasure.RVP_Decoy;
import org.zenmerio.rvp.countermeasure.RVP_EnumCountermeasureType;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_GuidanceActiveConfig;
import org.zenmerio.rvp.guidance.RVP_GuidanceRuntimeGeometry;
import org.zenmerio.rvp.guidance.RVP_GuidanceTargetUtil;
import org.zenmerio.rvp.guidance.RVP_InfraredSearchConfidence;
import org.zenmerio.rvp.guidance.RVP_OpticalTargeting;
import org.zenmerio.rvp.guidance.RVP_SeekerTargetFilter;
import org.zenmerio.rvp.weapon.data.RVP_Range;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;

/**
 * What a projectile's own seeker can hold and find: a held target is kept while it stays in the
 * track envelope and altitude band; a new one must also be inside the acquire range and in clear
 * line of sight; scans look through the seeker cone for heat (IR), radar returns (radar) or radar
 * emitters (anti-radiation).
 */
public final class RVP_RuntimeSeekerSupport {
    /**
     * Flares burn hotter than any engine; a seeker weighs them this much over the target heat.
     */
    public static final double FLARE_HEAT = 1.0D;

    private RVP_RuntimeSeekerSupport() {
    }

    /**
     * The target when the seeker may keep it: alive, allowed by the seeker filter, inside the
     * track envelope and the altitude band. Otherwise null.
     */
    @Nullable
    public static Entity validateEntity(RVP_BaseBullet projectile, @Nullable Entity target, RVP_EnumGuidanceType type, RVP_GuidanceActiveConfig active) {
        // These checks come before any geometry, so a dead or filtered-out entity costs no further
        // work; a null target also stops here.
        if (target == null || !target.m_6084_() || !RVP_SeekerTargetFilter.allows(projectile, target)) {
            return null;
        }
        // The track and altitude tests use the centre of the target's bounding box, not its feet.
        Vec3 point = target.m_20191_().m_82399_();
        if (!RVP_GuidanceRuntimeGeometry.passesTrackLimits(projectile, point, active) || !inAltitudeBand(target, active.altitudeRange())) {
            return null;
        }
        return target;
    }

    /**
     * Held-target rules plus the acquire range and a clear line of sight.
     */
    @Nullable
    public static Entity acquireEntity(RVP_BaseBullet projectile, @Nullable Entity candidate, RVP_EnumGuidanceType type, RVP_GuidanceActiveConfig active) {
        Entity valid = validateEntity(projectile, candidate, type, active);
        if (valid == null) {
            return null;
        }
        // A null acquire range sets no distance limit. The distance runs from the projectile's
        // position to the target's box centre and is narrowed to float for the range test.
        RVP_Range<Float> acquire = RVP_GuidanceRuntimeGeometry.resolveAcquireDistanceRange(projectile, active);
        double distance = projectile.m_20182_().m_82554_(valid.m_20191_().m_82399_());
        if (acquire != null && !acquire.contains((float) distance)) {
            return null;
        }
        // Only block collision shapes can break the sight line; other entities standing in between
        // do not.
        return lineOfSight(projectile, valid) ? valid : null;
    }

    /**
     * Height above the ground under the target within the band; no band passes.
     */
    static boolean inAltitudeBand(Entity target, @Nullable RVP_Range<Float> band) {
        if (band == null) {
            return true;
        }
        // Ground is the top motion-blocking block in the target's column. A target at Y 84.5 over
        // ground at 64 is tested at 20.5 against the band.
        int ground = target.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, target.m_146903_(), target.m_146907_());
        return band.contains((float) (target.m_20186_() - ground));
    }

    /**
     * True when a ray from the seeker's position to the target's box centre hits no block
     * collision shape. Fluids are ignored, and the seeker is the ray's context entity.
     */
    static boolean lineOfSight(Entity seeker, Entity target) {
        return seeker.m_9236_().m_45547_(new ClipContext(seeker.m_20182_(), target.m_20191_().m_82399_(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, seeker)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * The hottest infrared candidate in the seeker cone: vehicles by size and engine heat,
     * rounds by motor heat, flares hottest of all.
     */
    @Nullable
    public static Entity scanInfraredTarget(RVP_BaseBullet projectile, RVP_GuidanceActiveConfig active) {
        // Heat is negated because scan keeps the minimum key, so the hottest candidate wins.
        return scan(projectile, active, RVP_AirSeekerPolicy::isInfraredCandidate, target -> -heat(projectile, target));
    }

    /**
     * The air-to-air IR scan: as scanInfraredTarget, but only air infrared candidates off the
     * ground.
     */
    @Nullable
    public static Entity scanActiveInfraredTarget(RVP_BaseBullet projectile, RVP_GuidanceActiveConfig active) {
        // The extra ground test drops candidates that are touching the ground, even when the air
        // infrared test accepts them.
        return scan(projectile, active, target -> RVP_AirSeekerPolicy.isAirInfraredCandidate(target) && !target.m_20096_(),
                target -> -heat(projectile, target));
    }

    /**
     * The radar return nearest the seeker's boresight: vehicles, detectable rounds, HBM missiles
     * and chaff.
     */
    @Nullable
    public static Entity scanRadarTarget(RVP_BaseBullet projectile, RVP_GuidanceActiveConfig active) {
        // Chaff decoys pass this filter and are ranked only by angle. A chaff cloud nearer the
        // boresight than the real target is chosen in its place.
        return scan(projectile, active,
                target -> RVP_GuidanceTargetUtil.isRadarScannableTarget(target)
                        || target instanceof RVP_Decoy decoy && decoy.rvp$decoyType() == RVP_EnumCountermeasureType.CHAFF,
                target -> offBoresight(projectile, target));
    }

    /**
     * The radar emitter (a vehicle with a radar switched on) nearest the boresight.
     */
    @Nullable
    public static Entity scanRadiatingTarget(RVP_BaseBullet projectile, RVP_GuidanceActiveConfig active) {
        // Emitters are ranked the same way as radar returns, by angle off the nose.
        return scan(projectile, active, RVP_RuntimeSeekerSupport::isRadiating, target -> offBoresight(projectile, target));
    }

    public static boolean isRadiating(Entity entity) {
        // A destroyed or unpowered vehicle never counts, whatever its radar switches show, and a
        // non-vehicle never radiates.
        if (!(entity instanceof AbstractVehicle vehicle) || vehicle.isDestroyed() || !vehicle.hasPower()) {
            return false;
        }
        // One radar switched on is enough; the loop returns at the first one it finds.
        for (PartUnit<?> part : vehicle.getPartUnits()) {
            if ((Object) part instanceof RadarUnit radar && radar.isOn()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the angle in radians between the projectile's forward vector and the line from its
     * position to the target's box centre. A target dead ahead scores 0 and one abeam scores about
     * pi/2.
     */
    private static double offBoresight(RVP_BaseBullet projectile, Entity target) {
        return RVP_GuidanceTargetUtil.angleBetween(RVP_OpticalTargeting.forward(projectile),
                target.m_20191_().m_82399_().m_82546_(projectile.m_20182_()));
    }

    private static double heat(RVP_BaseBullet projectile, Entity target) {
        // Unlike the acquire test, this distance is measured to the target's position rather than
        // its box centre.
        double distance = projectile.m_20182_().m_82554_(target.m_20182_());
        if (target instanceof RVP_Decoy decoy) {
            // Among decoys only flares give heat. Chaff and any other decoy type score 0, so they
            // rank last in an IR scan.
            return decoy.rvp$decoyType() == RVP_EnumCountermeasureType.FLARE ? FLARE_HEAT : 0.0D;
        }
        if (target instanceof AbstractVehicle vehicle) {
            return RVP_InfraredSearchConfidence.vehicleHeat(distance, vehicle.isEngineOn());
        }
        if (target instanceof RVP_BaseBullet bullet) {
            // A round's heat depends on its current speed and on whether its motor is burning this
            // tick.
            return RVP_InfraredSearchConfidence.missileBase(distance, bullet.m_20184_().m_82553_(), bullet.isMotorBurningNow());
        }
        // Other living entities are scored as a vehicle with its engine off; anything else scores
        // 0.
        return target instanceof LivingEntity ? RVP_InfraredSearchConfidence.vehicleHeat(distance, false) : 0.0D;
    }

    /**
     * Candidates in the scan radius that the seeker would acquire, best first by the given key.
     */
    @Nullable
    private static Entity scan(RVP_BaseBullet projectile, RVP_GuidanceActiveConfig active, Predicate<Entity> kind, ToDoubleFunction<Entity> key) {
        double radius = RVP_GuidanceRuntimeGeometry.resolveScanRadius(RVP_GuidanceRuntimeGeometry.resolveAcquireDistanceRange(projectile, active));
        // The box is the projectile's own bounding box grown by the radius on every side, so its
        // corners reach past the radius. When an acquire range is set, acquireEntity trims
        // candidates by true distance afterwards.
        AABB area = projectile.m_20191_().m_82400_(radius);
        // The projectile itself is excluded, and dead entities are dropped before the kind test
        // runs.
        List<Entity> candidates = projectile.m_9236_().m_6249_(projectile, area, target -> target.m_6084_() && kind.test(target));
        // Ties on the key go to the smaller m_19879_ value, so equal candidates give the same pick
        // whatever order the world lists them in. If no candidate is acceptable, the result is
        // null.
        return candidates.stream()
                .filter(target -> acquireEntity(projectile, target, active.guidanceType(), active) != null)
                .min(Comparator.comparingDouble(key).thenComparingInt(Entity::m_19879_))
                .orElse(null);
    }
}
