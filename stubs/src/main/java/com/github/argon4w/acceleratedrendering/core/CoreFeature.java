// Stand-in for Accelerated Rendering's CoreFeature: what is being rendered now (nothing accelerated here).
package com.github.argon4w.acceleratedrendering.core;

public final class CoreFeature {
    private CoreFeature() {
    }

    /**
     * Always false here; the library reports live render state.
     */
    public static boolean isRenderingLevel() {
        return false;
    }

    public static boolean isRenderingGui() {
        return false;
    }

    public static boolean isRenderingHand() {
        return false;
    }
}
