/*
 * Turns a laser designation into homing intents. The spot comes from the operator's synchronized
 * point first, then the designating station's weapon hit position, then its focus lock position. A
 * spot outside the phase's track envelope is dropped, and an accepted spot overwrites the
 * projectile's target position each tick.
 */
package org.zenmerio.rvp.guidance.runtime;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_GuidanceIntent;
import org.zenmerio.rvp.guidance.RVP_GuidanceRuntimeContext;
import org.zenmerio.rvp.guidance.RVP_GuidanceRuntimeGeometry;
import org.zenmerio.rvp.guidance.RVP_RuntimeGuidanceSource;
import org.zenmerio.rvp.guidance.saclos.RVP_SaclosDesignation;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Laser homing (SALH, LH): the missile homes on the spot its designator lases, the operator's
 * synchronized designation or, without one, the aim point of the designating station, as long as
 * the spot is inside the seeker's track envelope.
 */
public record RVP_RuntimeLaserHomingGuidanceSource(RVP_EnumGuidanceType type) implements RVP_RuntimeGuidanceSource {
    @Override
    public RVP_GuidanceIntent evaluate(RVP_GuidanceRuntimeContext context) {
        RVP_BaseBullet projectile = context.projectile();
        Vec3 spot = RVP_SaclosDesignation.resolveSynchronizedOperatorPoint(projectile);
        if (spot == null) {
            WeaponUnit unit = RVP_SaclosDesignation.resolveOperatorAimUnit(projectile);
            spot = unit == null ? null : unit.weaponHitPos != null ? unit.weaponHitPos : unit.getFocusLockPos();
        }
        // A spot that fails the envelope fails the intent without touching the stored target
        // position, so the last accepted spot is kept.
        if (spot == null || !RVP_GuidanceRuntimeGeometry.passesTrackLimits(projectile, spot, context.active())) {
            return RVP_GuidanceIntent.failed(type);
        }
        projectile.setTargetPos(spot);
        return RVP_GuidanceIntent.point(spot, false, 1.0D, type);
    }
}
