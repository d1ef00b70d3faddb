/*
 * Decides what an optical seeker or gunner sight can see and how well it sees it. Candidates must
 * pass isCandidate; scan then gathers them from a box around the view cone, ranks them by a
 * priority function and turns each into a Contact through sample and sampleVisibility. Those two
 * ray-test five points on the target with clear and, on the displayed path only, against vehicle
 * occluders. Confidence then combines that visibility with a size factor from scopeApparentSize
 * and a light factor from lightFactor, scored by RVP_OpticalConfidenceRuntime. Every method is
 * static and keeps no state, so any lock memory lives with the callers.
 */
package org.zenmerio.rvp.guidance;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.countermeasure.RVP_CountermeasureState;
import org.zenmerio.rvp.ecm.RVP_EcmIff;
import org.zenmerio.rvp.physics.RVP_PhysicsOnlyCollisionHelper;
import org.zenmerio.rvp.server.hitl.RVP_HitlRadioPath;
import org.zenmerio.rvp.weapon.data.RVP_GuidanceData;
import org.zenmerio.rvp.weapon.data.RVP_Range;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.misc.VehiclePart;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import org.zenmerio.vehicle.vehicle.structure.OBB;

/**
 * Shared optical targeting semantics for ATV seekers and operator-controlled
 * TV guidance.
 */
public final class RVP_OpticalTargeting {
    /**
     * Cap on ranked candidates in the automatic-style scan; only the first 16 by priority go on to
     * the costly ray sampling.
     */
    private static final int MAX_CANDIDATES = 16;

    /**
     * Cap for the displayed scan, one below the automatic cap.
     */
    private static final int MAX_DISPLAY_CANDIDATES = 15;

    /**
     * Apparent size below which sizeFactor returns 0; automatic scans also drop targets smaller
     * than this before ranking them.
     */
    public static final double MIN_APPARENT_SIZE = 0.002;

    /**
     * Apparent size at which sizeFactor reaches its top value; sizes between the two constants
     * scale linearly.
     */
    private static final double FULL_APPARENT_SIZE = 0.070;

    /**
     * Strict lower bound used by canDisplay, so a confidence of exactly 0.40 is not displayed.
     */
    private static final float DISPLAY_CONFIDENCE_THRESHOLD = 0.40F;

    private RVP_OpticalTargeting() {
    }

    /**
     * Eye position and look direction; alignment takes a dot product of forward with a unit
     * direction, so its result is a cosine only when forward has length 1.
     */
    public record View(Vec3 origin, Vec3 forward) {
    }

    /**
     * A sighted target: point is the mean of the visible sample points, confidence is the
     * visibility or the scored value, and lighting is filled in only by the displayed scan.
     */
    public record Contact(Entity entity, Vec3 point, float confidence, float lighting) {
        /**
         * Lighting defaults to 1 for contacts built outside the displayed scan.
         */
        public Contact(Entity entity, Vec3 point, float confidence) {
            this(entity, point, confidence, 1F);
        }
    }

    /**
     * Pairs an entity with its computed priority so the priority function runs once per entity
     * rather than on every sort comparison.
     */
    private record RankedCandidate(Entity entity, double priority) {
    }

    public static boolean isOptical(RVP_EnumGuidanceType type) {
        return type == RVP_EnumGuidanceType.TV || type == RVP_EnumGuidanceType.ATV;
    }

    /**
     * Operator sights look from the owner's view position and other sights from the optical sight
     * position; both use partial tick 1 and the unit's current aim angles.
     */
    public static View gunnerView(WeaponUnit unit) {
        Vec3 origin = unit.getOpticalSightType() == WeaponUnitData.OpticalSightType.OPERATOR
                ? unit.worldOwnerViewPosition(1F)
                : unit.worldOpticalSightPosition(1F);
        return new View(origin, unit.worldVec(unit.getXAimRot(), unit.getYAimRot()).m_82541_());
    }

    /**
     * Manual use accepts any other living entity or vehicle that passes the entity state checks;
     * automatic use narrows this to vehicles that RVP_EcmIff does not mark as friendly to the
     * carrier.
     */
    public static boolean isCandidate(
            Entity seeker, @Nullable AbstractVehicle carrier, Entity target, boolean automatic
    ) {
        if (target == seeker || !target.m_6084_() || target.m_5833_()
                || !target.m_6087_()
                || target instanceof VehiclePart
                || !(target instanceof LivingEntity || target instanceof AbstractVehicle)) {
            return false;
        }
        // Anything sharing a root with the seeker or its carrier belongs to the firing side's own
        // stack and is rejected.
        var root = target.m_20201_();
        if (root == seeker.m_20201_()
                || carrier != null && root == carrier.m_20201_()) {
            return false;
        }
        // Living entities riding a vehicle or rooted in one are rejected so that the vehicle
        // itself, not its crew, is the candidate.
        if (target instanceof LivingEntity
                && (target.m_20202_() instanceof AbstractVehicle
                || root instanceof AbstractVehicle)) {
            return false;
        }
        if (!automatic) return true;
        return target instanceof AbstractVehicle enemy
                && !RVP_EcmIff.isFriendlyOpticalTarget(carrier, enemy);
    }

    /**
     * Ranks by negative alignment, so the target nearest the boresight comes first, and replaces
     * each confidence with scopeConfidence at magnification 1.
     */
    public static List<Contact> scan(
            Entity seeker,
            @Nullable AbstractVehicle carrier,
            View view,
            RVP_Range<Float> distance,
            double halfAngle,
            boolean automatic
    ) {
        return scan(
                seeker,
                carrier,
                view,
                distance,
                halfAngle,
                automatic,
                target -> -alignment(view, target.m_20191_().m_82399_()),
                MAX_CANDIDATES,
                false,
                false
        );
    }

    /**
     * Scan for on-screen display: no automatic filtering, ranking by the caller's screenDistance,
     * vehicles in the search box act as occluders, and each contact keeps its raw visibility with
     * lighting stored separately.
     */
    public static List<Contact> scanDisplayed(
            Entity seeker,
            @Nullable AbstractVehicle carrier,
            View view,
            RVP_Range<Float> distance,
            double halfAngle,
            boolean thermal,
            ToDoubleFunction<Entity> screenDistance
    ) {
        return scan(
                seeker,
                carrier,
                view,
                distance,
                halfAngle,
                false,
                screenDistance,
                MAX_DISPLAY_CANDIDATES,
                true,
                thermal
        );
    }

    /**
     * Order matters: the cheap box and cone tests run before ranking, and ray sampling runs only
     * on the first maxCandidates after sorting, with entity id breaking priority ties so the same
     * targets are chosen from one tick to the next.
     */
    private static List<Contact> scan(
            Entity seeker,
            @Nullable AbstractVehicle carrier,
            View view,
            RVP_Range<Float> distance,
            double halfAngle,
            boolean automatic,
            ToDoubleFunction<Entity> priority,
            int maxCandidates,
            boolean foliageOccluders,
            boolean thermal
    ) {
        double radius = RVP_GuidanceRuntimeGeometry.resolveScanRadius(distance);
        Vec3 end = view.origin().m_82549_(view.forward().m_82490_(radius));
        // Sideways reach of the cone at full radius, with the half-angle capped at 90 degrees; for
        // radius 200 and a half-angle of 30 it is 100, and the box is always widened by at least
        // 1.
        double spread = radius * Math.sin(Math.toRadians(Math.min(90D, halfAngle)));
        AABB area = new AABB(view.origin(), end).m_82400_(Math.max(1D, spread));
        // Occluders for the displayed path are vehicles in the box that would be manual
        // candidates, or live vehicle parts; the automatic path passes none.
        List<AbstractVehicle> foliage = foliageOccluders ? seeker.m_9236_().m_6249_(
                seeker,
                area,
                candidate -> candidate instanceof AbstractVehicle
                        && (isCandidate(seeker, carrier, candidate, false)
                        || candidate instanceof VehiclePart
                        && candidate.m_6084_() && candidate.m_6087_())
        ).stream().map(AbstractVehicle.class::cast).toList() : List.of();
        return seeker.m_9236_().m_6249_(
                        seeker, area,
                        candidate -> isCandidate(seeker, carrier, candidate, automatic)
                ).stream()
                .filter(it -> inView(view, it.m_20191_().m_82399_(), distance, halfAngle))
                .filter(it -> !automatic
                        || scopeApparentSize(it, view, 1F) >= MIN_APPARENT_SIZE)
                .map(it -> new RankedCandidate(it, priority.applyAsDouble(it)))
                .filter(it -> Double.isFinite(it.priority()))
                .sorted(Comparator.comparingDouble(RankedCandidate::priority)
                        .thenComparingInt(candidate -> candidate.entity().m_19879_()))
                .limit(maxCandidates)
                .map(it -> sample(seeker, view, it.entity(), distance, halfAngle, foliage))
                .filter(it -> it.confidence() > 0)
                .map(contact -> foliageOccluders
                        ? new Contact(
                        contact.entity(),
                        contact.point(),
                        contact.confidence(),
                        lightFactor(seeker.m_9236_(), contact.point(), thermal)
                )
                        : new Contact(
                        contact.entity(),
                        contact.point(),
                        scopeConfidence(contact, view, 1F, thermal)
                ))
                .filter(contact -> foliageOccluders
                        ? contact.lighting() > 0F
                        : contact.confidence() > 0F)
                .toList();
    }

    public static boolean canDisplay(float confidence) {
        return confidence > DISPLAY_CONFIDENCE_THRESHOLD;
    }

    /**
     * Samples without vehicle occluders; a target outside the cone or range gets confidence 0 at
     * its centre.
     */
    public static Contact sample(
            Entity seeker, View view, Entity target, RVP_Range<Float> distance,
            double halfAngle
    ) {
        return sample(seeker, view, target, distance, halfAngle, List.of());
    }

    private static Contact sample(
            Entity seeker,
            View view,
            Entity target,
            RVP_Range<Float> distance,
            double halfAngle,
            List<AbstractVehicle> foliage
    ) {
        AABB box = target.m_20191_();
        Vec3 center = box.m_82399_();
        if (!inView(view, center, distance, halfAngle)) {
            return new Contact(target, center, 0F);
        }
        return sampleVisibility(seeker, view, target, foliage, point -> true);
    }

    /**
     * Tests the centre plus four points set 31% of the box height above and below it and 31% of
     * the smaller horizontal extent to either side across the line of sight. The centre counts 6
     * and each corner 1, so confidence is hits over 10: the centre plus two corners gives 0.8,
     * while all four corners without the centre give 0.4.
     */
    public static Contact sampleVisibility(
            Entity seeker,
            View view,
            Entity target,
            List<AbstractVehicle> foliage,
            Predicate<Vec3> visibilityProbe
    ) {
        AABB box = target.m_20191_();
        Vec3 center = box.m_82399_();
        Vec3 right = view.forward()
                .m_82537_(new Vec3(0, 1, 0)).m_82541_()
                .m_82490_(Math.min(box.m_82362_(), box.m_82385_()) * 0.31);
        Vec3 up = new Vec3(0, box.m_82376_() * 0.31, 0);
        Vec3[] points = {
                center,
                center.m_82549_(up).m_82549_(right),
                center.m_82549_(up).m_82546_(right),
                center.m_82546_(up).m_82549_(right),
                center.m_82546_(up).m_82546_(right)
        };
        Vec3 total = Vec3.f_82478_;
        int count = 0;
        int weightedHits = 0;
        for (int i = 0; i < points.length; i++) {
            Vec3 point = points[i];
            // The caller's probe runs first so it can veto a point before any ray test.
            if (visibilityProbe.test(point)
                    && clear(seeker, view.origin(), point)
                    && !vehicleOccludes(target, view.origin(), point, foliage)) {
                count++;
                weightedHits += i == 0 ? 6 : 1;
                total = total.m_82549_(point);
            }
        }
        // With no visible point the centre is returned, alongside confidence 0, so callers still
        // have a position.
        return new Contact(
                target, count == 0 ? center : total.m_82490_(1D / count), weightedHits / 10F
        );
    }

    /**
     * A vehicle never hides a target whose root it is. One whose box the ray touches, or whose box
     * holds the origin, blocks the ray unless it has collision boxes and the helper finds no hit
     * on a non-physics-only part along the segment.
     */
    private static boolean vehicleOccludes(
            Entity target, Vec3 from, Vec3 to,
            List<AbstractVehicle> foliage
    ) {
        for (AbstractVehicle occluder : foliage) {
            if (occluder == target.m_20201_()) continue;
            if (occluder.m_20191_().m_82371_(from, to).isEmpty()
                    && !occluder.m_20191_().m_82390_(from)) continue;
            var fullHullOcclusion = occluder.getOBBs();
            if (fullHullOcclusion != null && !fullHullOcclusion.isEmpty()
                    && RVP_PhysicsOnlyCollisionHelper.closestNonPhysicsOnlyHitPosition(
                    occluder,
                    from,
                    to
            ) == null) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns 1 for thermal sights and 0 when the position fails the level's check; otherwise a
     * light level from 0 to 15 is mapped onto 0.1 to 1.
     */
    public static float lightFactor(Level level, Vec3 point, boolean thermal) {
        if (thermal) return 1F;
        BlockPos pos = BlockPos.m_274446_(point);
        if (!level.m_46805_(pos)) return 0F;
        int block = level.m_45517_(LightLayer.BLOCK, pos);
        int sky = level.m_45517_(LightLayer.SKY, pos);
        // Daylight is the cosine of the time value, doubled, offset by 0.5 and clamped to 0..1;
        // two further level values each lower it by up to 31.25%.
        float daylight = Mth.m_14036_(
                Mth.m_14089_(level.m_46942_(1F) * (float) (Math.PI * 2D)) * 2F + 0.5F,
                0F, 1F
        );
        daylight *= 1F - level.m_46722_(1F) * 0.3125F;
        daylight *= 1F - level.m_46661_(1F) * 0.3125F;
        // Sky light loses up to 13 levels as daylight falls: daylight 0.5 subtracts 7, so sky 15
        // with block 0 gives level 8, that is 8/15 before the final mapping.
        int lightLevel = Math.max(
                block,
                sky - Math.round(13F * (1F - daylight))
        );
        return Mth.m_14179_(
                Mth.m_14036_(lightLevel / 15F, 0F, 1F),
                0.1F, 1F
        );
    }

    public static float groundLightFactor(
            Level level,
            Vec3 viewer,
            Vec3 ground,
            boolean thermal
    ) {
        // Moves the sample 0.05 toward the viewer so that a point lying on a surface reads the
        // light on the viewer's side rather than inside the block.
        Vec3 towardViewer = viewer.m_82546_(ground).m_82541_();
        return lightFactor(level, ground.m_82549_(towardViewer.m_82490_(0.05D)), thermal);
    }

    /**
     * The size is placed linearly between the two constants and then mapped onto 0.1 to 1: 0.036
     * normalizes to 0.5 and gives 0.55, anything under the minimum gives 0 and anything beyond
     * full size gives 1.
     */
    public static float sizeFactor(double apparentSize) {
        if (apparentSize < MIN_APPARENT_SIZE) return 0F;
        float normalized = (float) Mth.m_14008_(
                (apparentSize - MIN_APPARENT_SIZE)
                        / (FULL_APPARENT_SIZE - MIN_APPARENT_SIZE),
                0D,
                1D
        );
        return Mth.m_14179_(normalized, 0.1F, 1F);
    }

    /**
     * Uses the maximum zoom for the second stage and the minimum zoom otherwise, never going below
     * 1.
     */
    public static float scopeMagnification(WeaponUnit station, boolean secondStage) {
        return Math.max(1F, secondStage
                ? station.getData().getZoomMax()
                : station.getData().getZoomMin());
    }

    /**
     * Light is read at the contact's averaged visible point, not at the box centre.
     */
    public static float scopeConfidence(
            Contact contact, View view, float magnification, boolean thermal
    ) {
        float size = sizeFactor(
                scopeApparentSize(contact.entity(), view, magnification)
        );
        float light = lightFactor(
                contact.entity().m_9236_(),
                contact.point(), thermal
        );
        return RVP_OpticalConfidenceRuntime.server()
                .score(contact.confidence(), size, light);
    }

    /**
     * Projected extent of the target's box as a fraction of a 70 degree vertical field of view at
     * its distance. A target 3 wide at 100 with magnification 1 faces a view about 140 tall,
     * giving about 0.021.
     */
    public static double scopeApparentSize(
            Entity target, View view, float magnification
    ) {
        AABB box = target.m_20191_();
        Vec3 toward = box.m_82399_().m_82546_(view.origin());
        Vec3 forward = toward.m_82541_();
        Vec3 right = new Vec3(forward.f_82481_, 0D, -forward.f_82479_)
                .m_82541_();
        // Looking straight up or down leaves the horizontal right vector empty, so the X axis is
        // used in its place.
        if (right.m_82556_() == 0D) right = new Vec3(1D, 0D, 0D);
        Vec3 up = forward.m_82537_(right);
        double width = Math.abs(right.f_82479_) * box.m_82362_()
                + Math.abs(right.f_82481_) * box.m_82385_();
        double height = Math.abs(up.f_82479_) * box.m_82362_()
                + Math.abs(up.f_82480_) * box.m_82376_()
                + Math.abs(up.f_82481_) * box.m_82385_();
        // Distance is floored at 0.001 so a target at the view origin cannot cause a division by
        // zero.
        double verticalFov = 2D * Math.tan(Math.toRadians(35D))
                * Math.max(0.001D, toward.m_82553_());
        return Math.max(width, height) * magnification / verticalFov;
    }

    /**
     * Both a clear block path and the absence of any countermeasure obstruction are required; on
     * the server the radio-path check replaces the plain block raycast.
     */
    public static boolean clear(Entity seeker, Vec3 from, Vec3 to) {
        boolean blockClear = seeker.m_9236_() instanceof ServerLevel level
                ? RVP_HitlRadioPath.check(level, seeker, from, to)
                == RVP_HitlRadioPath.Result.CLEAR
                : seeker.m_9236_().m_45547_(new ClipContext(
                from, to, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, seeker
        )).m_6662_() == HitResult.Type.MISS;
        return blockClear
                && RVP_CountermeasureState.findSightObstruction(
                seeker, from, to
        ) == null;
    }

    /**
     * The end point is pulled a tiny fraction toward the origin so the ray does not stop on the
     * surface the ground point lies on.
     */
    public static boolean groundVisible(Entity seeker, Vec3 from, Vec3 point) {
        return clear(seeker, from, point.m_165921_(from, 1e-4D));
    }

    /**
     * Uses the velocity direction when speed is above a tiny threshold and the body rotation
     * otherwise, so a stationary missile still has a view axis.
     */
    public static Vec3 forward(Entity missile) {
        return missile.m_20184_().m_82556_() > 1e-6D
                ? missile.m_20184_().m_82541_()
                : VectorUtil.rotToVec(missile.m_146909_(), missile.m_146908_()).m_82541_();
    }

    /**
     * A point within 0.001 of the origin is never in view and a null range accepts any distance;
     * the angle test compares cosines, so a half-angle of 30 needs an alignment of at least 0.866.
     */
    public static boolean inView(
            View view, Vec3 point, @Nullable RVP_Range<Float> distance, double halfAngle
    ) {
        double length = point.m_82554_(view.origin());
        return length > 1e-3
                && (distance == null || distance.contains((float) length))
                && alignment(view, point) >= Math.cos(Math.toRadians(halfAngle));
    }

    public static double alignment(View view, Vec3 point) {
        return view.forward().m_82526_(point.m_82546_(view.origin()).m_82541_());
    }

    /**
     * The lock range takes precedence, and the guidance range is the fallback when no lock range
     * is set.
     */
    public static RVP_Range<Float> lockRange(RVP_GuidanceData data) {
        return data.getLockTargetDistanceRange() == null
                ? data.getGuidanceTargetDistanceRange()
                : data.getLockTargetDistanceRange();
    }
}
