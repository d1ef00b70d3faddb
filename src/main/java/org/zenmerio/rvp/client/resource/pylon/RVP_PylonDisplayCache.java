/*
 * Holds the current pylon displays in a static immutable map that is swapped whole on each reload.
 * Lookups try the file id first, then the model a display points to.
 */
package org.zenmerio.rvp.client.resource.pylon;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class RVP_PylonDisplayCache {
    private static volatile Map<ResourceLocation, RVP_PylonDisplay> displays = Map.of();

    private RVP_PylonDisplayCache() {
    }

    public static void replace(Map<ResourceLocation, RVP_PylonDisplay> parsed) {
        displays = Map.copyOf(parsed);
    }

    @Nullable
    public static RVP_PylonDisplay find(ResourceLocation modelId) {
        RVP_PylonDisplay exact = displays.get(modelId);
        if (exact != null) {
            return exact;
        }
        // The fallback is a linear scan, and if several displays share a model, whichever the map
        // yields first wins.
        for (RVP_PylonDisplay display : displays.values()) {
            if (modelId.equals(display.model())) {
                return display;
            }
        }
        return null;
    }
}
