/*
 * Caches one billboard half-extent per display id in a concurrent map. The first call for an id
 * fixes the value from the width and height passed then. Later calls return it unchanged, whatever
 * sizes they pass, until clear empties the map.
 */
package org.zenmerio.rvp.client.render.remotevisibility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Flat stand-ins for remote vehicles too far to draw as models: one billboard size per display,
 * worked out from the display's model bounds on first use and kept until the next resource reload.
 */
public final class RVP_RemoteVehicleBillboardManager {
    /** Half-extent of a billboard when the display has no measured bounds. */
    static final float DEFAULT_HALF_SIZE = 2.0F;
    private static final Map<ResourceLocation, Float> HALF_SIZES = new ConcurrentHashMap<>();

    private RVP_RemoteVehicleBillboardManager() {
    }

    /** The billboard half-extent for a display whose model spans the given width and height. */
    static float halfSize(ResourceLocation displayId, float width, float height) {
        // Half of the larger dimension: width 3 and height 5 give 2.5. NaN, infinite or
        // non-positive sizes give DEFAULT_HALF_SIZE; ConcurrentHashMap rejects a null displayId.
        return HALF_SIZES.computeIfAbsent(displayId, id -> Float.isFinite(width) && Float.isFinite(height) && Math.max(width, height) > 0.0F
                ? Math.max(width, height) * 0.5F : DEFAULT_HALF_SIZE);
    }

    /**
     * After this, each display's half-size is recomputed on its next request.
     */
    public static void clear() {
        HALF_SIZES.clear();
    }
}
