/*
 * Holds one missile's optical lock across ticks: a designated entity UUID or a fixed ground point,
 * the last sighting and its tick, the next ATV scan tick, a thermal flag and a lock snapshot. Each
 * tick, evaluate first tries the ground point (TV only), then re-samples the designated entity,
 * and then, for ATV only, runs a periodic autonomous scan. A hit goes through track, which records
 * the sighting and sets the missile's target. A miss keeps steering at the last sighting for the
 * recognition hold window, then clears the guidance position and fails.
 */
package org.zenmerio.rvp.guidance;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.hitl.RVP_HitlLockSnapshot;
import org.zenmerio.rvp.weapon.data.RVP_GuidanceData;
import org.zenmerio.rvp.weapon.data.RVP_Range;

public final class RVP_OpticalTrack {
    /**
     * Designated or last tracked entity, kept as a UUID and looked up in the server level on every
     * evaluation.
     */
    private UUID target;

    /**
     * Fixed aim point, set only when designate gets no entity and used only by TV guidance.
     */
    private Vec3 ground;

    private Vec3 lastSeen;

    /**
     * Tick of the last successful sighting, compared with the missile's f_19797_ counter to decide
     * the hold window.
     */
    private int lastSeenTick;

    /**
     * Earliest tick for the next ATV scan; 0 lets the first scan run at once.
     */
    private int nextScan;

    private boolean thermal;

    private RVP_HitlLockSnapshot snapshot = RVP_HitlLockSnapshot.EMPTY;

    /**
     * An entity designation replaces any ground point; earlier sighting state stays until the next
     * track or clear.
     */
    public void designate(
            @Nullable Entity entity, @Nullable Vec3 point, boolean thermal
    ) {
        this.thermal = thermal;
        this.target = entity == null ? null : entity.m_20148_();
        this.ground = entity == null ? point : null;
    }

    /**
     * The thermal flag is not reset here.
     */
    public void clear() {
        target = null;
        ground = null;
        lastSeen = null;
        lastSeenTick = 0;
        nextScan = 0;
        snapshot = RVP_HitlLockSnapshot.EMPTY;
    }

    public RVP_GuidanceIntent evaluate(
            RVP_MissileEntity missile,
            RVP_GuidanceRuntimeContext runtime
    ) {
        var type = runtime.active().guidanceType();
        if (!(missile.m_9236_() instanceof ServerLevel level))
            return RVP_GuidanceIntent.failed(type);
        RVP_GuidanceData data = runtime.data().getGuidanceData();
        boolean atv = type == RVP_EnumGuidanceType.ATV;
        RVP_Range<Float> range = runtime.active().targetDistanceRange();
        var view = new RVP_OpticalTargeting.View(
                missile.m_20182_(), RVP_OpticalTargeting.forward(missile)
        );
        double angle = runtime.active().maxGuidanceAngle() * 0.5D;
        RVP_OpticalTargeting.Contact contact = null;
        // A ground point is chosen over an entity when it is inside the cone, visible and lit
        // above the recognition threshold; ATV skips this branch entirely.
        if (!atv && ground != null
                && RVP_OpticalTargeting.inView(view, ground, range, angle)
                && RVP_OpticalTargeting.groundVisible(
                missile,
                view.origin(),
                ground
        )
                && RVP_OpticalTargeting.groundLightFactor(
                level,
                view.origin(),
                ground,
                thermal
        )
                >= data.getRecognitionLockThreshold()) {
            return track(missile, type, null, ground);
        }

        var entity = target == null ? null : level.m_8791_(target);
        // Passing atv as the automatic flag means an ATV keeps its designated entity only while it
        // is a vehicle that IFF does not mark as friendly.
        if (entity != null && RVP_OpticalTargeting.isCandidate(
                missile, missile.getShooterVehicle(), entity, atv
        )) {
            var sample = RVP_OpticalTargeting.sample(
                    missile, view, entity, range, angle
            );
            if (RVP_OpticalTargeting.scopeConfidence(sample, view, 1F, thermal)
                    >= data.getRecognitionLockThreshold()) {
                contact = sample;
            }
        }
        // Hold covers recognitionHoldTicks after the last sighting: with 20 ticks and a sighting
        // at tick 100 it lasts through tick 120.
        boolean hold = lastSeen != null
                && missile.f_19797_ - lastSeenTick
                <= data.getRecognitionHoldTicks();
        // ATV searches only when nothing is held and the scan interval has passed; the first
        // contact over the threshold is the best aligned, since scan ranks by alignment.
        if (contact == null && atv && !hold && missile.f_19797_ >= nextScan) {
            nextScan = missile.f_19797_
                    + runtime.data().resolveGuidanceScanIntervalTick();
            RVP_Range<Float> searchRange = data.getSeekerSearchDistanceRange();
            contact = RVP_OpticalTargeting.scan(
                            missile,
                            missile.getShooterVehicle(),
                            view,
                            searchRange == null ? range : searchRange,
                            angle,
                            true
                    )
                    .stream()
                    .filter(it -> it.confidence()
                            >= data.getRecognitionLockThreshold())
                    .findFirst().orElse(null);
        }
        if (contact != null) {
            return track(missile, type, contact.entity(), contact.point());
        }
        if (missile.getTargetEntity() != null) {
            missile.setTargetEntity(null);
        }
        // The occluded snapshot carries the last position only while the hold lasts.
        snapshot = lastSeen == null ? RVP_HitlLockSnapshot.EMPTY
                : new RVP_HitlLockSnapshot(
                        RVP_HitlLockSnapshot.Status.OCCLUDED, -1,
                        hold ? lastSeen : null, null, 0
                );
        if (hold) return RVP_GuidanceIntent.point(lastSeen, false, 1D, type);
        // Reached once the hold has run out or nothing was ever seen, so the missile keeps no
        // stale aim point.
        missile.setGuidanceTargetPos(null);
        return RVP_GuidanceIntent.failed(type);
    }

    private RVP_GuidanceIntent track(
            RVP_MissileEntity missile,
            RVP_EnumGuidanceType type,
            @Nullable Entity entity,
            Vec3 point
    ) {
        // Storing the UUID makes an ATV scan pick the designation for later ticks, while ground
        // tracks leave the stored entity as it was.
        if (entity != null) target = entity.m_20148_();
        lastSeen = point;
        lastSeenTick = missile.f_19797_;
        if (missile.getTargetEntity() != entity) missile.setTargetEntity(entity);
        snapshot = new RVP_HitlLockSnapshot(
                entity == null ? RVP_HitlLockSnapshot.Status.POINT
                        : RVP_HitlLockSnapshot.Status.ENTITY,
                entity == null ? -1 : entity.m_19879_(), point, null, 0
        );
        return RVP_GuidanceIntent.point(point, false, 1D, type);
    }

    public RVP_HitlLockSnapshot snapshot() {
        return snapshot;
    }

    /**
     * Only the designation and thermal flag are written; last sighting, scan timing and snapshot
     * start empty after loading, so no hold carries across a reload.
     */
    public void save(CompoundTag tag) {
        if (thermal) tag.m_128379_("rvp_optical_thermal", true);
        if (target != null) tag.m_128362_("rvp_optical_target", target);
        if (ground != null) {
            tag.m_128347_("rvp_optical_ground_x", ground.f_82479_);
            tag.m_128347_("rvp_optical_ground_y", ground.f_82480_);
            tag.m_128347_("rvp_optical_ground_z", ground.f_82481_);
        }
    }

    /**
     * Missing target or ground keys leave the current values in place, and the X key alone decides
     * whether the ground point is read.
     */
    public void load(CompoundTag tag) {
        thermal = tag.m_128471_("rvp_optical_thermal");
        if (tag.m_128403_("rvp_optical_target")) {
            target = tag.m_128342_("rvp_optical_target");
        }
        if (tag.m_128441_("rvp_optical_ground_x")) {
            ground = new Vec3(
                    tag.m_128459_("rvp_optical_ground_x"),
                    tag.m_128459_("rvp_optical_ground_y"),
                    tag.m_128459_("rvp_optical_ground_z")
            );
        }
    }
}
