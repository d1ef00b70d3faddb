/*
 * Remote view settings are read by Gson, and each numeric getter clamps the raw value into a fixed
 * range. Out-of-range JSON therefore never yields zero rates or unbounded radii. The field
 * initializers act as defaults for absent keys when Gson builds the object through the implicit
 * no-arg constructor.
 */
package org.zenmerio.rvp.weapon.data;

import com.google.gson.annotations.SerializedName;

public final class RVP_HitlRemoteViewData {
    /**
     * This field has no initializer, so the feature stays off unless the JSON sets it.
     */
    @SerializedName("enabled") private boolean enabled;
    @SerializedName("radius_chunks") private int radiusChunks = 6;
    @SerializedName("load_chunks_per_tick") private int loadChunksPerTick = 1;
    @SerializedName("send_chunks_per_tick") private int sendChunksPerTick = 2;
    @SerializedName("prefetch_chunks") private int prefetchChunks = 1;
    @SerializedName("link_check_interval_ticks") private int linkCheckIntervalTicks = 5;
    @SerializedName("require_loaded_radio_path") private boolean requireLoadedRadioPath = false;

    public boolean isEnabled() {
        return enabled;
    }

    public int getRadiusChunks() {
        // The value is clamped to 2..32, so 0 becomes 2 and 50 becomes 32.
        return Math.max(2, Math.min(32, radiusChunks));
    }

    public int getLoadChunksPerTick() {
        return Math.max(1, Math.min(32, loadChunksPerTick));
    }

    public int getSendChunksPerTick() {
        return Math.max(1, Math.min(32, sendChunksPerTick));
    }

    public int getPrefetchChunks() {
        // Prefetch is clamped to 0..2, so 0 turns it off and 5 becomes 2.
        return Math.max(0, Math.min(2, prefetchChunks));
    }

    public int getLinkCheckIntervalTicks() {
        return Math.max(1, Math.min(20, linkCheckIntervalTicks));
    }

    public boolean isRequireLoadedRadioPath() {
        return requireLoadedRadioPath;
    }
}
