/*
 * Holds the submunition release list and the GPS release distance, normalising both so callers
 * never see null or non-finite values. isEnabled is true only when at least one release is
 * configured.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RVP_SubmunitionData {
    @SerializedName("releases")
    private List<RVP_SubmunitionReleaseData> releases = new ArrayList<>();

    @SerializedName("gps_release_max_distance")
    private float gpsReleaseMaxDistance;

    public float getGPSReleaseMaxDistance() {
        // NaN or infinity become 0, and negatives clamp to 0.
        return Float.isFinite(gpsReleaseMaxDistance) ? Math.max(0.0f, gpsReleaseMaxDistance) : 0.0f;
    }

    public List<RVP_SubmunitionReleaseData> getReleases() {
        if (releases == null || releases.isEmpty()) {
            return Collections.emptyList();
        }
        return releases;
    }

    public boolean isEnabled() {
        return !getReleases().isEmpty();
    }
}
