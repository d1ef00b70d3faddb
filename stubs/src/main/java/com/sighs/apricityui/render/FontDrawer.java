// Stand-in for ApricityUI's FontDrawer: text drawing (does nothing here).
package com.sighs.apricityui.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sighs.apricityui.layout.Position;
import com.sighs.apricityui.style.Text;

public final class FontDrawer {
    private FontDrawer() {
    }

    public static void pushDocumentPixelScale(double scale) {
    }

    public static void popDocumentPixelScale() {
    }

    public static void drainCompletedRasters() {
    }

    public static void drawFont(PoseStack poseStack, Text text, Position position) {
    }
}
