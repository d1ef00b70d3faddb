/*
 * Decides whether a radar can see a target and whether it may record another contact.
 * isWithinIlluminationEnvelope checks power, liveness, range and yaw in turn. It then hands the
 * pitch test to isWithinScanHeight, which recomputes the offset from the same radar position and
 * converts it to the same local frame.
 */
package org.zenmerio.rvp.radar;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.rvp.ext.RadarUnitDataExt;
import org.zenmerio.vehicle.vehicle.part.RadarUnit;

/**
 * Radar coverage rules shared by seekers, relays and the self filter. The envelope is the radar's
 * scan range and its yaw and pitch limits, measured in the radar's own frame.
 */
public final class RVP_RadarScanHelper {
    /**
     * Contacts one radar keeps at most; a known contact is always refreshed.
     */
    public static final int MAX_CONTACTS = 64;

    private RVP_RadarScanHelper() {
    }

    /**
     * A radar whose data sets rvp_vehicle_only sees vehicles only.
     */
    public static boolean isVehicleOnly(RadarUnit radar) {
        // A null radar, or one whose data is not the extended type, is never vehicle-only.
        return radar != null && radar.getData() instanceof RadarUnitDataExt ext && ext.ywzj_rvp$isVehicleOnly();
    }

    /**
     * On, within the scan distance (no limit when it is 0 or less), and inside the yaw sector and
     * pitch limits of the radar.
     */
    public static boolean isWithinIlluminationEnvelope(RadarUnit radar, Entity target) {
        if (radar == null || target == null || !radar.isOn() || !target.m_6084_()) {
            return false;
        }
        Vec3 point = target.m_20191_().m_82399_();
        Vec3 offset = point.m_82546_(radar.worldRadarPosition());
        double range = radar.getMaxScanDistance();
        // Range is compared squared, so no square root is taken. With range 100, an offset of (60,
        // 0, 90) has a squared length of 11700, which is above 10000, so the target is rejected.
        if (range > 0.0D && offset.m_82556_() > range * range) {
            return false;
        }
        // A target at the radar's own position has no usable direction, so it is accepted without
        // any angle checks.
        if (offset.m_82556_() <= 1.0E-8D) {
            return true;
        }
        Vec3 local = radar.worldVecToLocalVec(offset);
        // Yaw 0 looks along +z, as the host's rotations do; -x is positive yaw.
        float yaw = (float) Math.toDegrees(Math.atan2(-local.f_82479_, local.f_82481_));
        // atan2 yields -180 to 180 and the limits are compared without wrapping. A local offset of
        // (-1, 0, 1) gives atan2(1, 1) = 45 degrees.
        return yaw >= radar.getYRotMin() && yaw <= radar.getYRotMax()
                && isWithinScanHeight(radar, target, point);
    }

    /**
     * The pitch of the point seen from the radar (positive below, as the host counts it) lies
     * within the radar's pitch limits.
     */
    public static boolean isWithinScanHeight(RadarUnit radar, Entity target, Vec3 point) {
        Vec3 offset = point.m_82546_(radar.worldRadarPosition());
        if (offset.m_82556_() <= 1.0E-8D) {
            return true;
        }
        Vec3 local = radar.worldVecToLocalVec(offset);
        double horizontal = Math.sqrt(local.f_82479_ * local.f_82479_ + local.f_82481_ * local.f_82481_);
        // Negating local y makes a target below the radar positive: a local offset of (0, -1, 1)
        // gives a pitch of 45.
        float pitch = (float) Math.toDegrees(Math.atan2(-local.f_82480_, horizontal));
        // The horizontal length is never negative, so the pitch always lies in -90 to 90. Clamping
        // the limits to that range makes any limit configured beyond it behave as ±90.
        return pitch >= Mth.m_14036_(radar.getXRotMin(), -90.0F, 90.0F)
                && pitch <= Mth.m_14036_(radar.getXRotMax(), -90.0F, 90.0F);
    }

    public static boolean hasRoomForContact(RadarUnit radar, Entity target) {
        // A target already present under its key is always accepted, so the cap only blocks new
        // keys. With 64 contacts held, a 65th new key is refused.
        return radar.getDetectedEntities().containsKey(target.m_19879_())
                || radar.getDetectedEntities().size() < MAX_CONTACTS;
    }
}
