/*
 * Gson-bound settings for the terminal guidance phase. The start conditions are boxed, so a key
 * left out stays null, which callers read as a condition not to check. The guidance type falls
 * back to NONE.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.guidance.RVP_EnumGuidanceType;

/**
 * guidance_data.terminal_guidance: the guidance the projectile hands over to (TERMINAL phase) and
 * when. Start conditions left out are not checked; the first one met starts the phase.
 */
public class RVP_TerminalGuidanceData {
    @SerializedName("guidance_type") private RVP_EnumGuidanceType guidanceType;
    /**
     * Declared as RVP_Range<Float>, so the range factory reads its bounds as floats; both the
     * single-pair form and the list form are accepted, e.g. [[0, 1500], [3000, null]].
     */
    @SerializedName("guidance_altitude_range") private RVP_Range<Float> guidanceAltitudeRange;
    @SerializedName("guidance_start_tick") private Integer guidanceStartTick;
    @SerializedName("guidance_start_dist") private Float guidanceStartDist;
    @SerializedName("guidance_start_horizontal_dist") private Float guidanceStartHorizontalDist;
    /**
     * A plain boolean, so it is false unless the key says otherwise.
     */
    @SerializedName("retain_main_guidance_until_capture") private boolean retainMainGuidanceUntilCapture;

    /** NONE when the block names no type. */
    public RVP_EnumGuidanceType getGuidanceType() {
        return guidanceType == null ? RVP_EnumGuidanceType.NONE : guidanceType;
    }

    @Nullable public RVP_Range<Float> getGuidanceAltitudeRange() { return guidanceAltitudeRange; }
    @Nullable public Integer getGuidanceStartTick() { return guidanceStartTick; }
    @Nullable public Float getGuidanceStartDist() { return guidanceStartDist; }
    @Nullable public Float getGuidanceStartHorizontalDist() { return guidanceStartHorizontalDist; }

    /** The main guidance keeps steering until the terminal seeker has captured a target. */
    public boolean isRetainMainGuidanceUntilCapture() { return retainMainGuidanceUntilCapture; }
}
