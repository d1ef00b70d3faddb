package org.zenmerio.rvp.ext;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Implemented on the vehicle mod's WeaponUnitPojo by WeaponUnitPojoMixin. The weapon part data
 * parsed from JSON is a WeaponUnitPojo, so it also answers as WeaponUnitDataExt.
 */
public interface WeaponUnitPojoExt extends WeaponUnitDataExt {
    /** rvp_scope_reticle; null when unset. */
    String ywzj_rvp$getScopeReticle();

    /** rvp_fire_control_modes; null when unset. */
    List<String> ywzj_rvp$getFireControlModes();

    /** rvp_rf_off_axis_deg; 10 when unset. */
    float ywzj_rvp$getRfOffAxisDeg();

    /** rvp_fire_control_off_axis_deg; 10 when unset. */
    float ywzj_rvp$getFireControlOffAxisDeg();

    /** rvp_disable_crt_effect. */
    boolean ywzj_rvp$disableCrtEffect();

    /** rvp_optical_sight_follow_pitch. */
    boolean ywzj_rvp$opticalSightFollowPitch();

    /** rvp_structure_bolt_bones; empty when unset. */
    List<String> ywzj_rvp$getStructureBoltBones();

    /** rvp_optical_sight_pivot; null when unset. */
    Vec3 ywzj_rvp$getOpticalSightPivot();
}
