/*
 * Holds guidance_data as Gson reads it, and RVP_GuidanceDataHITL extends it with the
 * operator-control keys. The ranges are nullable and returned as they are, so callers must treat
 * null as no limit. The enum fields fall back to NONE and YOLO on a JSON null, while the numeric
 * settings keep their initial values only when the key is left out. usesGuidanceType checks the
 * main and terminal stages together.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;
import org.zenmerio.rvp.guidance.RVP_PresetBallisticProfile;

/**
 * guidance_data of a weapon: the main guidance, its envelope, the optical recognition settings
 * and the optional terminal block. Angles are full cones in degrees; ranges in blocks (ticks for
 * the tick range). A range left out does not limit.
 */
public class RVP_GuidanceData {
    /**
     * Initial values apply only when a key is missing. An explicit JSON null replaces them in
     * object fields, which is why the getters for guidanceType and recognitionHudStyle check for
     * null.
     */
    @SerializedName("guidance_type") private RVP_EnumGuidanceType guidanceType = RVP_EnumGuidanceType.NONE;
    @SerializedName("terminal_guidance") private RVP_TerminalGuidanceData terminalGuidance;
    @SerializedName("lock_target_distance_range") private RVP_Range<Float> lockTargetDistanceRange;
    @SerializedName("guidance_target_distance_range") private RVP_Range<Float> guidanceTargetDistanceRange;
    @SerializedName("seeker_search_distance_range") private RVP_Range<Float> seekerSearchDistanceRange;
    @SerializedName("lock_altitude_range") private RVP_Range<Float> lockAltitudeRange;
    @SerializedName("guidance_altitude_range") private RVP_Range<Float> guidanceAltitudeRange;
    @SerializedName("guidance_tick_range") private RVP_Range<Integer> guidanceTickRange;
    /**
     * A full cone angle; getMaxLockHalfAngle halves it, e.g. 30 gives 15 degrees off the axis.
     */
    @SerializedName("max_lock_angle") private float maxLockAngle = 30.0f;
    @SerializedName("max_guidance_angle") private float maxGuidanceAngle = 60.0f;
    /**
     * Returned unclamped, so a JSON value of 0 or less reaches callers as written.
     */
    @SerializedName("guidance_scan_interval_tick") private int guidanceScanIntervalTick = 5;
    @SerializedName("active_radar_activation_range") private int activeRadarActivationRange;
    @SerializedName("enable_inertial_guidance") private boolean enableInertialGuidance;
    @SerializedName("semi_correction") private boolean semiCorrection;
    @SerializedName("allow_missile_view") private boolean allowMissileView;
    /**
     * The recognition threshold and hold ticks are returned as read, with no range check.
     */
    @SerializedName("recognition_lock_threshold") private float recognitionLockThreshold = 0.5f;
    @SerializedName("recognition_hold_ticks") private int recognitionHoldTicks = 20;
    @SerializedName("recognition_hud_style") private RecognitionHudStyle recognitionHudStyle = RecognitionHudStyle.YOLO;
    /**
     * An object field with no initial value, so it is null both when the key is left out and when
     * the JSON sets it to null.
     */
    @SerializedName("preset_ballistic") private RVP_PresetBallisticProfile presetBallistic;

    /** How the optical HUD draws recognised contacts: captioned boxes, a white lock frame, or none. */
    @JsonAdapter(RVP_WeaponDataJson.StrictEnumFactory.class)
    public enum RecognitionHudStyle {
        YOLO,
        WHITE,
        NONE
    }

    public RVP_EnumGuidanceType getGuidanceType() {
        return guidanceType == null ? RVP_EnumGuidanceType.NONE : guidanceType;
    }

    @Nullable public RVP_TerminalGuidanceData getTerminalGuidance() { return terminalGuidance; }
    @Nullable public RVP_Range<Float> getLockTargetDistanceRange() { return lockTargetDistanceRange; }
    @Nullable public RVP_Range<Float> getGuidanceTargetDistanceRange() { return guidanceTargetDistanceRange; }
    @Nullable public RVP_Range<Float> getSeekerSearchDistanceRange() { return seekerSearchDistanceRange; }
    @Nullable public RVP_Range<Float> getLockAltitudeRange() { return lockAltitudeRange; }
    @Nullable public RVP_Range<Float> getGuidanceAltitudeRange() { return guidanceAltitudeRange; }
    @Nullable public RVP_Range<Integer> getGuidanceTickRange() { return guidanceTickRange; }

    public float getMaxLockAngle() { return maxLockAngle; }
    /**
     * Halving turns the full cone into the angle from the axis to the cone's edge.
     */
    public float getMaxLockHalfAngle() { return maxLockAngle * 0.5f; }
    public float getMaxGuidanceAngle() { return maxGuidanceAngle; }
    public int getGuidanceScanIntervalTick() { return guidanceScanIntervalTick; }
    public int getActiveRadarActivationRange() { return activeRadarActivationRange; }
    public boolean isEnableInertialGuidance() { return enableInertialGuidance; }
    public boolean isSemiCorrectionEnabled() { return semiCorrection; }
    public boolean allowsMissileView() { return allowMissileView; }
    public float getRecognitionLockThreshold() { return recognitionLockThreshold; }
    public int getRecognitionHoldTicks() { return recognitionHoldTicks; }

    /** The GPS preset path; null when the weapon has none. */
    @Nullable public RVP_PresetBallisticProfile getPresetBallistic() { return presetBallistic; }

    public RecognitionHudStyle getRecognitionHudStyle() {
        return recognitionHudStyle == null ? RecognitionHudStyle.YOLO : recognitionHudStyle;
    }

    /** The main or the terminal guidance is of this type. */
    public boolean usesGuidanceType(RVP_EnumGuidanceType type) {
        // && binds tighter than ||, so this is true when the main type matches, or when a terminal
        // block exists and its type matches; a null terminal block only ends the second check.
        return getGuidanceType() == type || terminalGuidance != null && terminalGuidance.getGuidanceType() == type;
    }
}
