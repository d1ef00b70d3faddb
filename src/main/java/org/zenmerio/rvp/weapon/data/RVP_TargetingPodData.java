/*
 * Holds the list of fire-support entries a targeting pod offers and finds one of them by id; a
 * JSON null list reads as empty.
 */
package org.zenmerio.rvp.weapon.data;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

/**
 * targeting_pod_data: the fire-support calls a targeting pod offers, invalid entries included
 * (callers filter with isValid).
 */
public class RVP_TargetingPodData {
    @SerializedName("fire_support") private List<RVP_PodFireSupportEntryData> fireSupport = new ArrayList<>();

    public List<RVP_PodFireSupportEntryData> getFireSupportEntries() {
        return fireSupport == null ? List.of() : fireSupport;
    }

    /** The first entry with this id (ignoring case), or null. */
    @Nullable
    public RVP_PodFireSupportEntryData findFireSupportEntry(String id) {
        if (id == null) return null;
        for (RVP_PodFireSupportEntryData entry : getFireSupportEntries()) {
            // Null entries are skipped and the search stops at the first match in list order. Only
            // the lookup id is trimmed, so an entry id with spaces around it never matches.
            if (entry != null && entry.getId().equalsIgnoreCase(id.trim())) return entry;
        }
        return null;
    }
}
