/*
 * Lets a gunner designate an entity or a ground point for optical guidance and re-checks that
 * designation each time resolve is called. tryDesignate runs RVP_OpticalTargeting view, range,
 * visibility and confidence checks and, on success, stores a Designation under the station's root
 * weapon unit. resolve, usesThermal and groundPoint read that entry back and honour it only when
 * the gunner's UUID and the weapon id match the recorded ones. A new attempt first clears the
 * root's entry, so a failed attempt leaves no designation.
 */
package org.zenmerio.rvp.guidance;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.weapon.data.RVP_GuidanceData;
import org.zenmerio.rvp.weapon.data.RVP_Range;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Optical lock: keeps one entity or ground designation per root weapon unit and re-validates it on demand.
 */
public final class RVP_OpticalLock {
    /**
     * Magnification and thermal are captured at designation so that resolve re-scores with the
     * same optics; entity designations leave ground null and ground designations leave entity
     * null.
     */
    private record Designation(
            UUID owner,
            ResourceLocation weapon,
            @Nullable UUID entity,
            @Nullable Vec3 ground,
            float magnification,
            boolean thermal
    ) {}

    /**
     * @param point world point of the lock
     */
    public record Result(@Nullable Entity entity, Vec3 point, float confidence) {}

    /**
     * @param groundTooDark whether a ground designation failed because the ground was too dark
     */
    public record Attempt(@Nullable Result lock, boolean groundTooDark) {}

    /**
     * Keys are held weakly, so an entry disappears once its weapon unit is no longer strongly
     * referenced; keying by root makes all stations under one root share a single designation.
     */
    private static final Map<WeaponUnit, Designation> LOCKS = new WeakHashMap<>();

    private RVP_OpticalLock() {}

    public static Result designate(
            LivingEntity gunner,
            WeaponUnit station,
            RVP_WeaponData data,
            @Nullable Entity target,
            @Nullable Vec3 groundHint,
            boolean zoomed,
            boolean thermalRequested
    ) {
        // Drops the groundTooDark flag for callers that need only the lock.
        return tryDesignate(gunner, station, data, target, groundHint, zoomed, thermalRequested).lock();
    }

    public static Attempt tryDesignate(
            LivingEntity gunner,
            WeaponUnit station,
            RVP_WeaponData data,
            @Nullable Entity target,
            @Nullable Vec3 groundHint,
            boolean zoomed,
            boolean thermalRequested
    ) {
        // All state is keyed by the root rather than the given station, so stations under the same
        // root replace each other's designation.
        WeaponUnit root = station.getRootParentWeaponUnit();
        // The previous designation is dropped before the new one is validated.
        LOCKS.remove(root);
        RVP_GuidanceData guidance = data.getGuidanceData();
        RVP_OpticalTargeting.View view = RVP_OpticalTargeting.gunnerView(root);
        RVP_Range<Float> range = RVP_OpticalTargeting.lockRange(guidance);
        double angle = guidance.getMaxLockHalfAngle();
        float magnification = RVP_OpticalTargeting.scopeMagnification(station, zoomed);
        // Thermal applies only when it is requested and the station has a thermal imager; the flag
        // feeds both entity confidence and the ground light check.
        boolean thermal = thermalRequested && station.withThermalImager();

        // A non-null target takes priority, and the ground hint is ignored even when entity
        // validation fails.
        if (target != null) {
            Result lock = validateEntity(gunner, root.getVehicle(), view, data, target, angle, magnification, thermal);
            if (lock != null) {
                LOCKS.put(root, new Designation(
                        gunner.m_20148_(),
                        data.getWeaponId(),
                        target.m_20148_(),
                        null,
                        magnification,
                        thermal
                ));
            }
            return new Attempt(lock, false);
        }

        if (groundHint != null
                && RVP_OpticalTargeting.inView(view, groundHint, range, angle)
                && RVP_OpticalTargeting.groundVisible(gunner, view.origin(), groundHint)) {
            // Unit vector from the view origin toward the hint; the ray below spans 0.12 before to
            // 0.12 past the hint along it, snapping the point onto a block face.
            Vec3 direction = groundHint.m_82546_(view.origin()).m_82541_();
            BlockHitResult hit = gunner.m_9236_().m_45547_(new ClipContext(
                    groundHint.m_82546_(direction.m_82490_(0.12D)),
                    groundHint.m_82549_(direction.m_82490_(0.12D)),
                    ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE,
                    gunner
            ));
            // No block within that 0.24-long segment fails without the dark flag.
            if (hit.m_6662_() != HitResult.Type.BLOCK) return new Attempt(null, false);

            float floor = RVP_OpticalTargeting.groundLightFactor(
                    gunner.m_9236_(),
                    view.origin(),
                    groundHint,
                    thermal
            );
            // A light factor below the recognition lock threshold fails with groundTooDark set,
            // separating darkness from other failures.
            if (floor < guidance.getRecognitionLockThreshold()) return new Attempt(null, true);

            LOCKS.put(root, new Designation(
                    gunner.m_20148_(),
                    data.getWeaponId(),
                    null,
                    hit.m_82450_(),
                    magnification,
                    thermal
            ));
            // The point stored and returned is the block hit location, not the raw hint, and
            // ground locks carry confidence 1.
            return new Attempt(new Result(null, hit.m_82450_(), 1F), false);
        }

        return new Attempt(null, false);
    }

    @Nullable
    public static Result resolve(LivingEntity gunner, WeaponUnit root, RVP_WeaponData data) {
        Designation lock = LOCKS.get(root);
        // A missing entry, another gunner or weapon id, or a non-server level yields null, but the
        // entry stays in place and can resolve again on a later matching call.
        if (lock == null
                || !lock.owner.equals(gunner.m_20148_())
                || !lock.weapon.equals(data.getWeaponId())
                || !(gunner.m_9236_() instanceof ServerLevel)) {
            return null;
        }

        RVP_OpticalTargeting.View view = RVP_OpticalTargeting.gunnerView(root);
        RVP_GuidanceData guidance = data.getGuidanceData();
        RVP_Range<Float> range = RVP_OpticalTargeting.lockRange(guidance);
        if (lock.ground != null) {
            // Ground re-validation passes 180 instead of the guidance's max lock half angle used
            // at designation, then repeats the visibility and light checks with the stored thermal
            // flag.
            return RVP_OpticalTargeting.inView(view, lock.ground, range, 180D)
                    && RVP_OpticalTargeting.groundVisible(gunner, view.origin(), lock.ground)
                    && RVP_OpticalTargeting.groundLightFactor(
                            gunner.m_9236_(),
                            view.origin(),
                            lock.ground,
                            lock.thermal
                    ) >= guidance.getRecognitionLockThreshold()
                    ? new Result(null, lock.ground, 1F)
                    : null;
        }

        // Looks up the stored entity id in the server level; if the lookup returns null,
        // validateEntity rejects it.
        Entity target = ((ServerLevel) gunner.m_9236_()).m_8791_(lock.entity);
        // Re-scores with the stored magnification and thermal flag, so the confidence threshold is
        // enforced on every resolve.
        return validateEntity(
                gunner,
                root.getVehicle(),
                view,
                data,
                target,
                180D,
                lock.magnification,
                lock.thermal
        );
    }

    /** @return the lock, or {@code null} when the target is not a candidate or its confidence is below the lock threshold */
    @Nullable
    static Result validateEntity(
            LivingEntity gunner,
            AbstractVehicle vehicle,
            RVP_OpticalTargeting.View view,
            RVP_WeaponData data,
            @Nullable Entity target,
            double angle,
            float magnification,
            boolean thermal
    ) {
        if (target == null || !RVP_OpticalTargeting.isCandidate(gunner, vehicle, target, false)) return null;

        RVP_GuidanceData guidance = data.getGuidanceData();
        // Samples the target within the lock range and the given angle; the contact's point
        // becomes the lock point.
        RVP_OpticalTargeting.Contact optical = RVP_OpticalTargeting.sample(
                gunner,
                view,
                target,
                RVP_OpticalTargeting.lockRange(guidance),
                angle
        );
        float confidence = RVP_OpticalTargeting.scopeConfidence(optical, view, magnification, thermal);
        // The threshold is inclusive: a confidence equal to it still locks.
        return confidence >= guidance.getRecognitionLockThreshold()
                ? new Result(target, optical.point(), confidence)
                : null;
    }

    /**
     * Reports thermal only for the root's designation owned by this gunner and weapon, without
     * re-validating it.
     */
    public static boolean usesThermal(LivingEntity gunner, @Nullable WeaponUnit station, RVP_WeaponData data) {
        if (station == null) return false;
        Designation lock = LOCKS.get(station.getRootParentWeaponUnit());
        return lock != null
                && lock.thermal
                && lock.owner.equals(gunner.m_20148_())
                && lock.weapon.equals(data.getWeaponId());
    }

    @Nullable
    public static Vec3 groundPoint(LivingEntity gunner, WeaponUnit root, RVP_WeaponData data) {
        Designation lock = LOCKS.get(root);
        // Entity designations store a null ground, so this also returns null for them, and a
        // ground point is returned without re-validation.
        return lock != null
                && lock.owner.equals(gunner.m_20148_())
                && lock.weapon.equals(data.getWeaponId())
                ? lock.ground
                : null;
    }
}
