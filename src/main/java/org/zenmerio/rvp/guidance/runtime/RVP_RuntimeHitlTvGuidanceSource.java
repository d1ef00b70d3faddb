/*
 * Runs HITL TV guidance in designate mode only. A countermeasure interception freezes the HITL
 * target with no point, removes the missile, and fails. Otherwise a live target entity is followed
 * through its resolved aim point, provided TV targeting validates it, and the point is stored as
 * the target position. In every other case guidance falls back to the stored point unless its
 * status is occluded.
 */
package org.zenmerio.rvp.guidance.runtime;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.countermeasure.RVP_CountermeasureState;
import org.zenmerio.rvp.entity.projectile.RVP_MissileEntity;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_EnumHitlControlMode;
import org.zenmerio.rvp.guidance.RVP_GuidanceIntent;
import org.zenmerio.rvp.guidance.RVP_GuidanceRuntimeContext;
import org.zenmerio.rvp.guidance.RVP_HitlTvTargeting;
import org.zenmerio.rvp.guidance.RVP_RuntimeGuidanceSource;
import org.zenmerio.rvp.hitl.RVP_HitlLockSnapshot;

/**
 * HITL TV 指定模式下的运行时导引源。
 */
public final class RVP_RuntimeHitlTvGuidanceSource implements RVP_RuntimeGuidanceSource {
    @Override
    public RVP_EnumGuidanceType type() {
        return RVP_EnumGuidanceType.HITL_TV;
    }

    @Override
    public RVP_GuidanceIntent evaluate(RVP_GuidanceRuntimeContext context) {
        if (!(context.projectile() instanceof RVP_MissileEntity missile)
            || missile.rvp$getHitlControlMode() != RVP_EnumHitlControlMode.DESIGNATE) {
            return RVP_GuidanceIntent.failed(type());
        }
        // The freeze clears the locked point and status before the missile is removed.
        if (RVP_CountermeasureState.queryPoint(missile, null, type(), context.active()).intercepted()) {
            missile.rvp$freezeHitlTarget(null, RVP_HitlLockSnapshot.Status.NONE);
            missile.m_146870_();
            return RVP_GuidanceIntent.failed(type());
        }
        Entity target = missile.getTargetEntity();
        if (target != null && target.m_6084_()) {
            Vec3 point = missile.rvp$resolveHitlAimPoint(target);
            if (RVP_HitlTvTargeting.validate(missile, target, point, context.active())) {
                missile.setTargetPos(point);
                // This is the only intent here built with both a point and an entity, and with the
                // leading flag set to true.
                return new RVP_GuidanceIntent(true, point, target, false, 1.0D, type());
            }
        } else if (target != null) {
            // A dead target freezes at the last stored point with status OCCLUDED, which makes the
            // check below fail.
            missile.rvp$freezeHitlTarget(missile.getTargetPos(), RVP_HitlLockSnapshot.Status.OCCLUDED);
        } else if (missile.getTargetPos() != null
            && missile.rvp$getHitlPointStatus() != RVP_HitlLockSnapshot.Status.SMOKE
            && missile.rvp$getHitlPointStatus() != RVP_HitlLockSnapshot.Status.OCCLUDED) {
            // A bare point is revalidated unless it is already marked smoke or occluded. The
            // return value is unused; only the point status read below decides.
            RVP_HitlTvTargeting.validate(missile, null, missile.getTargetPos(), context.active());
        }
        // This is also reached when a live target's aim point fails validation, and then the
        // earlier stored point is used.
        Vec3 point = missile.getTargetPos();
        if (point != null && missile.rvp$getHitlPointStatus() != RVP_HitlLockSnapshot.Status.OCCLUDED) {
            return RVP_GuidanceIntent.point(point, false, 1.0D, type());
        }
        return RVP_GuidanceIntent.failed(type());
    }
}
