/*
 * Computes the unit-length direction a command-guidance operator aims along for a weapon unit. The
 * two-argument form prefers a direction toward a known point and falls back to the unit's own aim
 * rotation plus barrel offsets.
 */
package org.zenmerio.rvp.guidance;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * Where a command-guidance operator aims.
 */
public final class RVP_CommandGuidanceAim {
    private RVP_CommandGuidanceAim() {
    }

    /**
     * The unit's ordered aim direction (barrel offsets included), unit length; null without a unit.
     */
    @Nullable
    public static Vec3 operatorAimDirection(@Nullable WeaponUnit unit) {
        if (unit == null) {
            return null;
        }
        Vec3 direction = unit.worldVec(unit.getXAimRot() + unit.xBarrelSelfRot, unit.getYAimRot() + unit.yBarrelSelfRot);
        // A direction at or below the 1.0E-12 threshold gives null, so a degenerate vector is
        // never scaled to unit length.
        return direction.m_82556_() <= 1.0E-12D ? null : direction.m_82541_();
    }

    /**
     * The direction from the origin to the synchronized aim point when there is one, else to the
     * unit's aim hit point, else the unit's aim direction.
     */
    @Nullable
    public static Vec3 operatorAimDirection(@Nullable WeaponUnit unit, Vec3 origin, @Nullable Vec3 synchronizedPoint) {
        // The synchronized point wins over the unit's weaponHitPos. A null unit with no
        // synchronized point leaves no point at all.
        Vec3 point = synchronizedPoint != null ? synchronizedPoint : unit == null ? null : unit.weaponHitPos;
        if (point != null && origin != null) {
            Vec3 direction = point.m_82546_(origin);
            // A point lying on the origin falls through to the unit's own direction. Example:
            // origin (0, 0, 0) and point (3, 0, 4) give (0.6, 0, 0.8).
            if (direction.m_82556_() > 1.0E-12D) {
                return direction.m_82541_();
            }
        }
        return operatorAimDirection(unit);
    }
}
