/*
 * Parses a JSON array of exclusion pairs, where no ammo id in one set may be combined with an id
 * in the other. It also picks the index of a candidate that is compatible with a requested id.
 * parse() produces the list that compatibleIndex() checks through allows() and
 * Exclusion.excludes().
 */
package org.zenmerio.rvp.vehicle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** JSON parser for ammo groups that are mutually exclusive. */
public final class RVP_GroupedAmmoCompatibility {
    private RVP_GroupedAmmoCompatibility() {}

    public record Exclusion(Set<ResourceLocation> first, Set<ResourceLocation> second) {
        public Exclusion {
            // The sets are copied into unmodifiable sets, so later changes to the caller's sets do
            // not affect the exclusion.
            first = Set.copyOf(first);
            second = Set.copyOf(second);
        }

        /**
         * The check is symmetric. Example: with first {a} and second {b}, both (a, b) and (b, a)
         * are excluded, but (a, a) is excluded only if a also appears in second.
         */
        boolean excludes(ResourceLocation left, ResourceLocation right) {
            return (first.contains(left) && second.contains(right))
                    || (first.contains(right) && second.contains(left));
        }
    }

    /**
     * Non-object entries, and pairs with an empty or missing side, are skipped. Missing or
     * non-array input gives an empty list.
     */
    public static List<Exclusion> parse(@Nullable JsonElement json) {
        if (json == null || !json.isJsonArray()) return List.of();
        List<Exclusion> exclusions = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray()) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            Set<ResourceLocation> first = parseIds(object.get("first"));
            Set<ResourceLocation> second = parseIds(object.get("second"));
            if (!first.isEmpty() && !second.isEmpty()) exclusions.add(new Exclusion(first, second));
        }
        return List.copyOf(exclusions);
    }

    private static Set<ResourceLocation> parseIds(@Nullable JsonElement json) {
        if (json == null || !json.isJsonArray()) return Set.of();
        // The insertion-ordered set drops duplicate ids. Non-string entries and null conversion
        // results are skipped.
        Set<ResourceLocation> result = new LinkedHashSet<>();
        for (JsonElement element : json.getAsJsonArray()) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) continue;
            ResourceLocation id = ResourceLocation.m_135820_(element.getAsString());
            if (id != null) result.add(id);
        }
        return result;
    }

    /** Keeps a compatible current selection, otherwise chooses the first compatible candidate. */
    public static int compatibleIndex(
            List<Exclusion> exclusions,
            ResourceLocation requested,
            List<ResourceLocation> candidates,
            int currentIndex) {
        // Example: with candidates [x, y, z], currentIndex 1 and y excluded, the scan returns 0 if
        // x is allowed. An out-of-range currentIndex goes straight to the scan, and -1 means no
        // candidate is allowed.
        if (currentIndex >= 0 && currentIndex < candidates.size()
                && allows(exclusions, requested, candidates.get(currentIndex))) return currentIndex;
        for (int index = 0; index < candidates.size(); index++) {
            if (allows(exclusions, requested, candidates.get(index))) return index;
        }
        return -1;
    }

    private static boolean allows(
            List<Exclusion> exclusions,
            ResourceLocation requested,
            ResourceLocation mounted) {
        // A null id on either side is never allowed, so a null requested id makes
        // compatibleIndex() return -1. An empty exclusion list allows every non-null pair.
        return requested != null
                && mounted != null
                && exclusions.stream().noneMatch(exclusion -> exclusion.excludes(requested, mounted));
    }
}
