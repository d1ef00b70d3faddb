/*
 * Builds the aim point for laser beam riding. It resolves a beam origin (the optical sight, the
 * projectile's own beam origin, or a fallback) and a beam direction (the projectile's beam or the
 * operator's aim). It then projects the missile onto the beam ray and steps FORWARD_OFFSET further
 * along it. The aim point is written to the projectile's target position and returned as a point
 * intent.
 */
package org.zenmerio.rvp.guidance.runtime;

import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.guidance.RVP_CommandGuidanceAim;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_GuidanceIntent;
import org.zenmerio.rvp.guidance.RVP_GuidanceRuntimeContext;
import org.zenmerio.rvp.guidance.RVP_RuntimeGuidanceSource;
import org.zenmerio.rvp.guidance.saclos.RVP_SaclosDesignation;
import org.zenmerio.rvp.vehicle.RVP_FcsState;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * LBR 激光驾束导引目标生成。
 * <p>
 * 导弹把自身投影到激光光线上，并沿光线前方偏移一段距离作为瞄准点。
 */
public final class RVP_RuntimeLbrGuidanceSource implements RVP_RuntimeGuidanceSource {
    private static final double FORWARD_OFFSET = 16.0D;

    @Override
    public RVP_EnumGuidanceType type() {
        return RVP_EnumGuidanceType.LBR;
    }

    @Override
    public RVP_GuidanceIntent evaluate(RVP_GuidanceRuntimeContext context) {
        // Guidance fails when the shooter vehicle's fire control is destroyed.
        if (RVP_FcsState.isDestroyed(context.projectile().getShooterVehicle())) {
            return RVP_GuidanceIntent.failed(RVP_EnumGuidanceType.LBR);
        }
        WeaponUnit shooterUnit = context.projectile().getShooterWeaponUnit();
        WeaponUnit aimUnit = RVP_SaclosDesignation.resolveOperatorAimUnit(context.projectile());
        // The optical-sight origin is used only when the data asks for it and an operator aim unit
        // was resolved.
        boolean fromOpticalSight = context.data().isLaserFromOpticalSight() && aimUnit != null;
        Vec3 synchronizedAimPoint = RVP_SaclosDesignation.resolveSynchronizedOperatorPoint(context.projectile());
        Vec3 beamOrigin = fromOpticalSight ? aimUnit.worldOpticalSightPosition(1.0F)
            : context.projectile().rvp$resolveBeamOrigin();
        // A zero-length beam origin falls back to the aim unit's pivot, or to the world origin
        // when there is no aim unit.
        if (!fromOpticalSight && beamOrigin.m_82556_() <= 1.0E-6D) {
            beamOrigin = aimUnit != null ? aimUnit.worldPivotPosition() : Vec3.f_82478_;
        }
        // The projectile's own beam direction is used only when there is no synchronized operator
        // point and no optical sight. Otherwise, or if that direction is null, the operator aim
        // direction is computed from the beam origin toward the synchronized point.
        Vec3 beamDir = synchronizedAimPoint == null && !fromOpticalSight
            ? context.projectile().rvp$resolveBeamDirection() : null;
        if (beamDir == null) {
            beamDir = RVP_CommandGuidanceAim.operatorAimDirection(
                aimUnit != null ? aimUnit : shooterUnit,
                beamOrigin,
                synchronizedAimPoint
            );
        }
        if (beamDir == null || beamDir.m_82556_() <= 1.0E-6D) {
            return RVP_GuidanceIntent.failed(RVP_EnumGuidanceType.LBR);
        }

        Vec3 missilePos = context.projectile().m_20182_();
        Vec3 footOfPerpendicular = closestPointOnRay(beamOrigin, beamDir, missilePos);
        // Example with a unit-length beam: origin (0,0,0), direction (1,0,0), missile at (10,3,0)
        // gives the foot (10,0,0) and the aim point (26,0,0).
        Vec3 aimPoint = footOfPerpendicular.m_82549_(beamDir.m_82490_(FORWARD_OFFSET));
        context.projectile().setTargetPos(aimPoint);
        return RVP_GuidanceIntent.point(aimPoint, true, 1.0D, RVP_EnumGuidanceType.LBR);
    }

    private static Vec3 closestPointOnRay(Vec3 rayOrigin, Vec3 rayDir, Vec3 point) {
        // The dot product gives a distance along the ray only when rayDir has unit length. A
        // missile behind the origin clamps t to 0, so the foot becomes the origin itself.
        Vec3 toPoint = point.m_82546_(rayOrigin);
        double projection = toPoint.m_82526_(rayDir);
        double t = Math.max(projection, 0.0D);
        return rayOrigin.m_82549_(rayDir.m_82490_(t));
    }
}
