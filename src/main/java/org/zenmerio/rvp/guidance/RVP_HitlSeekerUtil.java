/*
 * Supplies seeker angle limits in degrees for human-in-the-loop weapons from weapon data. Each
 * method falls back to 20 when the data is null or of another kind, and returns no less than 1.
 */
package org.zenmerio.rvp.guidance;

import org.zenmerio.rvp.weapon.data.RVP_GuidanceDataHITL;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

public final class RVP_HitlSeekerUtil {
    private RVP_HitlSeekerUtil() {}

    public static float saclosSeekerHalfFov(RVP_WeaponData data) {
        if (data == null) {
            return 20.0f;
        }
        // Only HITL_TV uses its configured lock half-angle, raised to at least 1; for example 0.5
        // becomes 1.0, and every other guidance type gets 20.
        return data.getGuidanceData().getGuidanceType() == RVP_EnumGuidanceType.HITL_TV
                ? Math.max(data.getGuidanceData().getMaxLockHalfAngle(), 1.0f)
                : 20.0f;
    }

    public static float resolveMaxLookOffsetDeg(RVP_WeaponData data) {
        if (data == null || !(data.getGuidanceData() instanceof RVP_GuidanceDataHITL hitlData)) {
            return 20.0f;
        }
        return Math.max(hitlData.getHitlMaxLookOffset(), 1.0f);
    }
}
