/*
 * Picks and screens guidance targets for projectiles. One method follows a bullet's shooter weapon
 * unit up to its root and returns the entity that root holds as its effective radar lock. Another
 * decides whether an entity counts as a radar-scannable contact, and a third gives the angle in
 * degrees between two vectors. The methods share no state.
 */
package org.zenmerio.rvp.guidance;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.entity.projectile.RVP_BaseBullet;
import org.zenmerio.rvp.radar.RVP_RadarRoleHelper;
import org.zenmerio.rvp.util.RVP_RadarContactHelper;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

public final class RVP_GuidanceTargetUtil {
    private RVP_GuidanceTargetUtil() {}

    @Nullable
    public static Entity getStrictRadarIlluminatedTarget(RVP_BaseBullet projectile) {
        WeaponUnit shooter = projectile.getShooterWeaponUnit();
        if (shooter == null) {
            return null;
        }
        // The lock is read from the root parent weapon unit, not from the shooter's own unit, and
        // is returned only if the locked entity also passes m_6084_.
        Entity locked = RVP_RadarRoleHelper.getEffectiveRfLockedEntity(shooter.getRootParentWeaponUnit());
        return locked != null && locked.m_6084_() ? locked : null;
    }

    public static boolean isRadarScannableTarget(@Nullable Entity entity) {
        if (entity instanceof AbstractVehicle && entity.m_6084_()) {
            return true;
        }
        if (entity instanceof RVP_BaseBullet projectile && projectile.m_6084_() && projectile.isRadarDetectableAmmo()) {
            return true;
        }
        return RVP_RadarContactHelper.isHbmMissile(entity);
    }

    public static double angleBetween(Vec3 left, Vec3 right) {
        if (left.m_82556_() <= 1.0E-6D || right.m_82556_() <= 1.0E-6D) {
            // A near-zero vector has no direction, so it is reported as the widest possible angle
            // and lies outside any narrower cone.
            return 180.0D;
        }
        // The dot product is clamped to -1..1 because rounding on normalized vectors can push it
        // slightly past the range, which would make acos return NaN.
        double dot = Mth.m_14008_(left.m_82541_().m_82526_(right.m_82541_()), -1.0D, 1.0D);
        return Math.toDegrees(Math.acos(dot));
    }
}
