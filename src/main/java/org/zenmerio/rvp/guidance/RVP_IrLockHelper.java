/*
 * Decides whether an IR weapon's launch seeker can pick up a target before firing, or keep one it
 * already has. Both checks share within, which measures from the station's optical sight to the
 * target's centre. It applies the lock range, then the altitude band above the ground surface, and
 * last the angle from the seeker's look direction. The two checks differ only in the half angle
 * they pass in. The look direction comes from resolveIrAcquireDir, which may borrow another
 * rotatable part's aim.
 */
package org.zenmerio.rvp.guidance;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.weapon.data.RVP_GuidanceData;
import org.zenmerio.rvp.weapon.data.RVP_GuidanceDataIR;
import org.zenmerio.rvp.weapon.data.RVP_Range;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.vehicle.part.PartUnit;
import org.zenmerio.vehicle.vehicle.part.RotatableUnit;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;

/**
 * The launch IR seeker's geometry: where it looks, the cone and range it may acquire a target in,
 * and the wider cone it may hold one in.
 */
public final class RVP_IrLockHelper {
    private RVP_IrLockHelper() {
    }

    /**
     * IR and air-to-air IR weapons search before launch.
     */
    public static boolean supportsInfraredLaunchSearch(@Nullable RVP_WeaponData data) {
        // No weapon data means no launch search.
        if (data == null) {
            return false;
        }
        RVP_EnumGuidanceType type = data.getGuidanceData().getGuidanceType();
        // Only the main guidance type is checked, so a weapon whose terminal phase alone is IR
        // does not search before launch.
        return type == RVP_EnumGuidanceType.IR || type == RVP_EnumGuidanceType.AIR;
    }

    public static float halfAngleFromFull(float fullAngle) {
        // NaN, infinite and negative angles give 0, a cone that accepts only the exact look
        // direction; a full angle of 40 gives 20.
        return Float.isFinite(fullAngle) ? Math.max(0.0F, fullAngle * 0.5F) : 0.0F;
    }

    /**
     * The seeker looks along the part named by launch_seeker_direction_part when the vehicle has
     * it, else along the station's aim.
     */
    public static Vec3 resolveIrAcquireDir(WeaponUnit unit, RVP_WeaponData data) {
        RotatableUnit<?> looking = unit;
        // Falls back to the station itself when the vehicle is missing, the named part is absent,
        // or that part is not a RotatableUnit.
        if (data.getGuidanceData() instanceof RVP_GuidanceDataIR ir && ir.getLaunchSeekerDirectionPart() != null
                && unit.getVehicle() != null) {
            PartUnit<?> part = unit.getVehicle().getPartUnit(ir.getLaunchSeekerDirectionPart()).orElse(null);
            if (part instanceof RotatableUnit<?> rotatable) {
                looking = rotatable;
            }
        }
        // Normalised, so the angle test compares directions only.
        return looking.worldVec(looking.getXAimRot(), looking.getYAimRot()).m_82541_();
    }

    /**
     * Inside the launch seeker's cone (half its field of view), the lock range and the lock
     * altitude band.
     */
    public static boolean isTargetWithinAcquireLimits(WeaponUnit unit, Entity target, RVP_WeaponData data) {
        return within(unit, target, data, halfAngleFromFull(data.resolveLaunchSeekerFullFov()));
    }

    /**
     * As the acquire limits, but a held target may drift to the larger of that cone and the
     * guidance cone.
     */
    public static boolean isTargetWithinHoldLimits(WeaponUnit unit, Entity target, RVP_WeaponData data) {
        // The hold cone is never narrower than the acquire cone. Example: a seeker field of view
        // of 10 and a guidance angle of 60 give 30 degrees to hold, against 5 to acquire.
        float hold = Math.max(halfAngleFromFull(data.resolveLaunchSeekerFullFov()),
                halfAngleFromFull(data.getGuidanceData().getMaxGuidanceAngle()));
        return within(unit, target, data, hold);
    }

    private static boolean within(WeaponUnit unit, Entity target, RVP_WeaponData data, float halfAngle) {
        // Null units or targets are refused before any measurement.
        if (unit == null || target == null || !target.m_6084_()) {
            return false;
        }
        Vec3 origin = unit.worldOpticalSightPosition(1.0F);
        Vec3 offset = target.m_20191_().m_82399_().m_82546_(origin);
        RVP_GuidanceData guidance = data.getGuidanceData();
        RVP_Range<Float> range = RVP_OpticalTargeting.lockRange(guidance);
        if (range != null && !range.contains((float) offset.m_82553_())) {
            return false;
        }
        RVP_Range<Float> altitude = guidance.getLockAltitudeRange();
        if (altitude != null) {
            // The altitude band is measured against the motion-blocking heightmap surface under
            // the target, so height counts from the highest blocking block below it rather than
            // from a fixed level.
            int ground = target.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, target.m_146903_(), target.m_146907_());
            if (!altitude.contains((float) (target.m_20186_() - ground))) {
                return false;
            }
        }
        // The angle test runs last, after the cheaper range and altitude rejections.
        return RVP_GuidanceTargetUtil.angleBetween(resolveIrAcquireDir(unit, data), offset) <= halfAngle;
    }
}
