/*
 * Parses a vehicle's rvp_custom_mounts array into immutable records and works out, per bundle, how
 * many missiles to hide after a number of shots. parseList turns each JSON entry into one record,
 * and hiddenPerBundle hands the bundle sizes and shot count to RVP_CustomMountAmmoVisibility in
 * the order the record selects.
 */
package org.zenmerio.rvp.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.mount.RVP_CustomMountAmmoVisibility;

/**
 * A custom mount of a vehicle: the weapon part it sits on, the weapon it carries (null: none
 * configured), the missiles drawn in each bundle and the order they disappear in as rounds fire.
 * <pre>
 * "rvp_custom_mounts": [{"part_id": "pylon_l", "weapon": "ns:agm", "bundles": [2, 2], "ammo_order": "round_robin"}]
 * </pre>
 */
public record RVP_CustomMountConfig(String partUnitId, @Nullable ResourceLocation weaponId,
                                    List<Integer> missileCounts, boolean roundRobin) {

    /** Null when the vehicle has no rvp_custom_mounts; a malformed entry throws, which skips the vehicle. */
    public static @Nullable List<RVP_CustomMountConfig> parseList(JsonObject vehicle) {
        // A missing key gives null, while an empty array gives an empty list, so callers can tell
        // the two apart.
        if (!vehicle.has("rvp_custom_mounts")) return null;
        List<RVP_CustomMountConfig> mounts = new ArrayList<>();
        for (JsonElement element : vehicle.getAsJsonArray("rvp_custom_mounts")) {
            // An entry that is not a JSON object throws here.
            JsonObject mount = GsonHelper.m_13918_(element, "rvp_custom_mounts entry");
            List<Integer> counts = new ArrayList<>();
            if (mount.has("bundles")) {
                // Each bundle size must be a number, otherwise getAsInt throws; a missing bundles
                // key leaves the list empty.
                for (JsonElement count : mount.getAsJsonArray("bundles")) counts.add(count.getAsInt());
            }
            // A missing weapon key falls back to an empty string, and the empty string becomes a
            // null weaponId.
            String weapon = GsonHelper.m_13851_(mount, "weapon", "");
            mounts.add(new RVP_CustomMountConfig(GsonHelper.m_13851_(mount, "part_id", ""),
                    weapon.isEmpty() ? null : ResourceLocation.m_135820_(weapon), List.copyOf(counts),
                    "round_robin".equals(GsonHelper.m_13851_(mount, "ammo_order", "sequential"))));
        }
        return List.copyOf(mounts);
    }

    /** Missiles hidden in each bundle after the given number of rounds fired. */
    public int[] hiddenPerBundle(int fired) {
        // The boxed list is unboxed into a fresh array for every call.
        int[] counts = missileCounts.stream().mapToInt(Integer::intValue).toArray();
        return roundRobin ? RVP_CustomMountAmmoVisibility.roundRobin(counts, fired)
                : RVP_CustomMountAmmoVisibility.sequential(counts, fired);
    }
}
