// Stand-in for Accelerated Rendering's AcceleratedEntityRenderingFeature: feature flags (all off here).
package com.github.argon4w.acceleratedrendering.features.entities;

public final class AcceleratedEntityRenderingFeature {
    private AcceleratedEntityRenderingFeature() {
    }

    /**
     * Always false here; the library reads its configuration.
     */
    public static boolean isEnabled() {
        return false;
    }

    public static boolean shouldUseAcceleratedPipeline() {
        return false;
    }

    public static boolean shouldAccelerateInGui() {
        return false;
    }
}
