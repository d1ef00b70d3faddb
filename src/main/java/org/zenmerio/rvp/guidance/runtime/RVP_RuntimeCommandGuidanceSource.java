/*
 * Produces command-guidance intents from the operator instead of from a seeker on the missile.
 * evaluate sends SACLOS to lineOfSight and every other type to the commanded heading from
 * RVP_WireGuidanceSteering. Both paths build an aim point LEAD_DISTANCE blocks ahead and leave the
 * turning to RVP_GuidanceRuntimeMath. The SACLOS path also stores that point as the projectile's
 * target position on every tick.
 */
package org.zenmerio.rvp.guidance.runtime;

import java.util.Optional;

import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.guidance.RVP_CommandGuidanceAim;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_GuidanceIntent;
import org.zenmerio.rvp.guidance.RVP_GuidanceRuntimeContext;
import org.zenmerio.rvp.guidance.RVP_RuntimeGuidanceSource;
import org.zenmerio.rvp.guidance.RVP_WireGuidanceSteering;
import org.zenmerio.rvp.guidance.saclos.RVP_SaclosDesignation;
import org.zenmerio.vehicle.util.VectorUtil;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Command guidance. MCLOS and HITL_CLOS_TV fly the operator's commanded heading (cockpit aim or
 * the HITL stick): the aim point is 16 blocks along it, steered at directly. SACLOS keeps the
 * missile on the operator's line of sight to the target: the aim point is 16 blocks ahead of the
 * missile's foot on that line, steered at directly unless semi-correction lets the missile home
 * on it.
 */
public record RVP_RuntimeCommandGuidanceSource(RVP_EnumGuidanceType type) implements RVP_RuntimeGuidanceSource {
    /**
     * Blocks from the reference point to the aim point on both paths: the missile itself for
     * commanded headings, and the missile's foot on the sight line for SACLOS.
     */
    public static final double LEAD_DISTANCE = 16.0D;

    @Override
    public RVP_GuidanceIntent evaluate(RVP_GuidanceRuntimeContext context) {
        RVP_BaseBullet projectile = context.projectile();
        if (type == RVP_EnumGuidanceType.SACLOS) {
            return lineOfSight(context);
        }
        Optional<Vec2> command = RVP_WireGuidanceSteering.resolveCommand(projectile);
        if (command.isEmpty()) {
            // With no resolved command the intent fails and the missile is not steered this tick.
            return RVP_GuidanceIntent.failed(type);
        }
        Vec3 direction = VectorUtil.rotToVec(command.get().f_82470_, command.get().f_82471_);
        // The aim point moves with the missile each tick, so the missile keeps turning toward the
        // commanded heading instead of toward a fixed spot.
        return RVP_GuidanceIntent.point(projectile.m_20182_().m_82549_(direction.m_82490_(LEAD_DISTANCE)), true, 1.0D, type);
    }

    private RVP_GuidanceIntent lineOfSight(RVP_GuidanceRuntimeContext context) {
        RVP_BaseBullet projectile = context.projectile();
        WeaponUnit aimUnit = RVP_SaclosDesignation.resolveOperatorAimUnit(projectile);
        if (aimUnit == null) {
            return RVP_GuidanceIntent.failed(type);
        }
        Vec3 origin = aimUnit.worldOpticalSightPosition(1.0F);
        Vec3 direction = RVP_CommandGuidanceAim.operatorAimDirection(aimUnit, origin,
                RVP_SaclosDesignation.resolveSynchronizedOperatorPoint(projectile));
        // A near-zero direction gives no line to ride, so the intent fails.
        if (direction == null || direction.m_82556_() <= 1.0E-6D) {
            return RVP_GuidanceIntent.failed(type);
        }
        Vec3 toMissile = projectile.m_20182_().m_82546_(origin);
        // The foot is the missile's projection onto the sight line, clamped to the origin when the
        // missile is behind it. Example: origin (0,0,0), direction (1,0,0) and missile (40,5,0)
        // give foot (40,0,0) and aim (56,0,0).
        Vec3 foot = origin.m_82549_(direction.m_82490_(Math.max(0.0D, toMissile.m_82526_(direction))));
        Vec3 aim = foot.m_82549_(direction.m_82490_(LEAD_DISTANCE));
        // Stored every tick, so the target position follows the current line-of-sight aim.
        projectile.setTargetPos(aim);
        // semiCorrectionEnabled turns the intent from direct to homing, so applyIntent flies
        // pursuit at the aim point instead of the straight line.
        return RVP_GuidanceIntent.point(aim, !context.active().semiCorrectionEnabled(), 1.0D, type);
    }
}
