package org.zenmerio.rvp.ext;

import java.util.List;

import org.zenmerio.rvp.config.RVP_RearDepressionBlockConfig;
import org.zenmerio.rvp.config.RVP_SightFireDisguiseConfig;
import org.zenmerio.rvp.config.RVP_ThermalImagerType;

/**
 * The RVP weapon-part JSON keys as read from a weapon station's data. Added to the vehicle mod's
 * weapon part data by WeaponUnitPojoMixin (through WeaponUnitPojoExt); callers check with instanceof.
 */
public interface WeaponUnitDataExt {
    /** rvp_fire_control_mode; never null (empty when unset). */
    String ywzj_rvp$getFireControlMode();

    /** rvp_laser_rangefinder. */
    boolean ywzj_rvp$usesLaserRangefinder();

    /** rvp_follow_parent_only_part_unit_ids; empty when unset, not to be modified. */
    List<String> ywzj_rvp$getFollowParentOnlyPartUnitIds();

    /** rvp_sight_fire_disguise; null when unset. */
    RVP_SightFireDisguiseConfig ywzj_rvp$getSightFireDisguise();

    /** rvp_rear_depression_block; null when unset. */
    RVP_RearDepressionBlockConfig ywzj_rvp$getRearDepressionBlock();

    /** with_night_vision (or the old rvp_with_night_vision). */
    boolean ywzj_rvp$withNightVision();

    /** thermal_imager_type; RVP_ThermalImagerType.DEFAULT_TYPES when unset. */
    List<RVP_ThermalImagerType> ywzj_rvp$getThermalImagerTypes();

    /** rvp_focus_lock_snap_radius; 0 when unset. */
    float ywzj_rvp$getFocusLockSnapRadius();
}
