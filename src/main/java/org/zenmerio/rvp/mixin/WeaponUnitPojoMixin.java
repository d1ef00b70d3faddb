/*
 * Adds extra Gson-mapped settings to WeaponUnitPojo and exposes them through WeaponUnitPojoExt.
 * Gson fills each field from the JSON key named in its SerializedName. The getters return the
 * stored value. Several of them substitute a default when the field is null, while the others
 * return null and leave that case to the caller.
 */
package org.zenmerio.rvp.mixin;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.zenmerio.rvp.config.RVP_RearDepressionBlockConfig;
import org.zenmerio.rvp.config.RVP_SightFireDisguiseConfig;
import org.zenmerio.rvp.config.RVP_ThermalImagerType;
import org.zenmerio.rvp.ext.WeaponUnitPojoExt;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitPojo;

@Mixin(value = WeaponUnitPojo.class, remap = false)
public class WeaponUnitPojoMixin implements WeaponUnitPojoExt {
    /**
     * The getter still maps null to "", because JSON can set this key to null explicitly.
     */
    @SerializedName("rvp_fire_control_mode")
    @Unique
    private String ywzj_rvp$fireControlMode = "";

    @SerializedName("rvp_laser_rangefinder")
    @Unique
    private boolean ywzj_rvp$laserRangefinder;

    /**
     * This field has no default, so the getter returns null when the key is absent.
     */
    @SerializedName("rvp_scope_reticle")
    @Unique
    private String ywzj_rvp$scopeReticle;

    /**
     * A null value is passed through by the getter, unlike the single fire-control mode.
     */
    @SerializedName("rvp_fire_control_modes")
    @Unique
    private List<String> ywzj_rvp$fireControlModes;

    /**
     * A boxed Float lets an absent key be told apart from zero. The getter then falls back to 10
     * degrees.
     */
    @SerializedName("rvp_rf_off_axis_deg")
    @Unique
    private Float ywzj_rvp$rfOffAxisDeg;

    /**
     * Like the rangefinder angle, null falls back to 10 degrees in the getter.
     */
    @SerializedName("rvp_fire_control_off_axis_deg")
    @Unique
    private Float ywzj_rvp$fireControlOffAxisDeg;

    @SerializedName("rvp_disable_crt_effect")
    @Unique
    private boolean ywzj_rvp$disableCrtEffect;

    @SerializedName("rvp_optical_sight_follow_pitch")
    @Unique
    private boolean ywzj_rvp$opticalSightFollowPitch;

    /**
     * The default is an immutable empty list, so callers must not add to the returned list.
     */
    @SerializedName("rvp_follow_parent_only_part_unit_ids")
    @Unique
    private List<String> ywzj_rvp$followParentOnlyPartUnitIds = List.of();

    /**
     * This uses the same immutable empty default as the follow-parent list.
     */
    @SerializedName("rvp_structure_bolt_bones")
    @Unique
    private List<String> ywzj_rvp$structureBoltBones = List.of();

    /**
     * With no default, the getter returns null unless the JSON supplies a pivot.
     */
    @SerializedName("rvp_optical_sight_pivot")
    @Unique
    private Vec3 ywzj_rvp$opticalSightPivot;

    /**
     * Nested config objects are returned as-is, so they are null when the key is absent.
     */
    @SerializedName("rvp_sight_fire_disguise")
    @Unique
    private RVP_SightFireDisguiseConfig ywzj_rvp$sightFireDisguise;

    @SerializedName("rvp_rear_depression_block")
    @Unique
    private RVP_RearDepressionBlockConfig ywzj_rvp$rearDepressionBlock;

    /**
     * Either key name is accepted when reading. When written, the field uses "with_night_vision".
     */
    @SerializedName(value = "with_night_vision", alternate = "rvp_with_night_vision")
    @Unique
    private boolean ywzj_rvp$withNightVision;

    /**
     * ListAdapter parses this key. When it is absent or null, the getter returns DEFAULT_TYPES
     * instead.
     */
    @SerializedName("thermal_imager_type")
    @JsonAdapter(RVP_ThermalImagerType.ListAdapter.class)
    @Unique
    private List<RVP_ThermalImagerType> ywzj_rvp$thermalImagerTypes;

    /**
     * An absent radius reads as 0.
     */
    @SerializedName("rvp_focus_lock_snap_radius")
    @Unique
    private Float ywzj_rvp$focusLockSnapRadius;

    @Override
    public boolean ywzj_rvp$usesLaserRangefinder() {
        return ywzj_rvp$laserRangefinder;
    }

    @Override
    public String ywzj_rvp$getScopeReticle() {
        return ywzj_rvp$scopeReticle;
    }

    @Override
    public String ywzj_rvp$getFireControlMode() {
        return ywzj_rvp$fireControlMode == null ? "" : ywzj_rvp$fireControlMode;
    }

    @Override
    public List<String> ywzj_rvp$getFireControlModes() {
        return ywzj_rvp$fireControlModes;
    }

    @Override
    public float ywzj_rvp$getRfOffAxisDeg() {
        return ywzj_rvp$rfOffAxisDeg == null ? 10.0F : ywzj_rvp$rfOffAxisDeg;
    }

    @Override
    public float ywzj_rvp$getFireControlOffAxisDeg() {
        return ywzj_rvp$fireControlOffAxisDeg == null ? 10.0F : ywzj_rvp$fireControlOffAxisDeg;
    }

    @Override
    public boolean ywzj_rvp$disableCrtEffect() {
        return ywzj_rvp$disableCrtEffect;
    }

    @Override
    public boolean ywzj_rvp$opticalSightFollowPitch() {
        return ywzj_rvp$opticalSightFollowPitch;
    }

    @Override
    public List<String> ywzj_rvp$getFollowParentOnlyPartUnitIds() {
        return ywzj_rvp$followParentOnlyPartUnitIds;
    }

    @Override
    public List<String> ywzj_rvp$getStructureBoltBones() {
        return ywzj_rvp$structureBoltBones;
    }

    @Override
    public Vec3 ywzj_rvp$getOpticalSightPivot() {
        return ywzj_rvp$opticalSightPivot;
    }

    @Override
    public RVP_SightFireDisguiseConfig ywzj_rvp$getSightFireDisguise() {
        return ywzj_rvp$sightFireDisguise;
    }

    @Override
    public RVP_RearDepressionBlockConfig ywzj_rvp$getRearDepressionBlock() {
        return ywzj_rvp$rearDepressionBlock;
    }

    @Override
    public boolean ywzj_rvp$withNightVision() {
        return ywzj_rvp$withNightVision;
    }

    @Override
    public List<RVP_ThermalImagerType> ywzj_rvp$getThermalImagerTypes() {
        return ywzj_rvp$thermalImagerTypes == null ? RVP_ThermalImagerType.DEFAULT_TYPES : ywzj_rvp$thermalImagerTypes;
    }

    @Override
    public float ywzj_rvp$getFocusLockSnapRadius() {
        return ywzj_rvp$focusLockSnapRadius == null ? 0.0F : ywzj_rvp$focusLockSnapRadius;
    }
}
