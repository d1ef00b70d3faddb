/*
 * Keeps, per dimension, the list of marked-block entries from the latest S2CMarkedBlockSync. Each
 * message replaces its dimension's whole list rather than merging into it.
 */
package org.zenmerio.rvp.client.state;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.rvp.network.S2CMarkedBlockSync;

/** The marked blocks of each dimension, as the server last synced them. */
public final class RVP_ClientMarkedBlockState {
    private static final Map<ResourceLocation, List<S2CMarkedBlockSync.MarkedBlockEntry>> BLOCKS = new ConcurrentHashMap<>();

    private RVP_ClientMarkedBlockState() {
    }

    public static void apply(S2CMarkedBlockSync message) {
        // An empty message removes the dimension, so later lookups fall back to the empty list.
        if (message.entries().isEmpty()) BLOCKS.remove(message.dimension());
        else BLOCKS.put(message.dimension(), message.entries());
    }

    public static List<S2CMarkedBlockSync.MarkedBlockEntry> getMarkedBlocks(ResourceLocation dimension) {
        // Never returns null: a null or unknown dimension gives an immutable empty list.
        return dimension == null ? List.of() : BLOCKS.getOrDefault(dimension, List.of());
    }

    public static void clear() {
        BLOCKS.clear();
    }
}
