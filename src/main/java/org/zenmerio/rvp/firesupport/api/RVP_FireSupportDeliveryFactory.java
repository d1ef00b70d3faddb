package org.zenmerio.rvp.firesupport.api;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

/** A delivery type: reads its data object and makes the delivery a mission weapon uses. */
public interface RVP_FireSupportDeliveryFactory {
    /**
     * Reads the delivery's "data"; wrong values are reported to the collector under key and fall
     * back to their defaults. Null when the data cannot be used at all.
     */
    @Nullable
    Object parse(JsonObject data, RVP_FireSupportProblemCollector problems, String key);

    /** The delivery for data this factory parsed; null for anything else. */
    @Nullable
    RVP_FireSupportDelivery create(@Nullable Object data);
}
