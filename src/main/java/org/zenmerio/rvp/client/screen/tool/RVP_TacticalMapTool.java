/*
 * Defines the contract between the tactical map host and a pluggable tool, passing the host into
 * every call so the tool reads its layout bounds and font at that moment. Input methods return
 * whether the tool consumed the event.
 */
package org.zenmerio.rvp.client.screen.tool;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * A tool that is drawn and operated on the tactical map through its host.
 */
public interface RVP_TacticalMapTool {
    ResourceLocation id();

    void initialize(RVP_TacticalMapHost host);

    void tick(RVP_TacticalMapHost host);

    boolean mouseClicked(RVP_TacticalMapHost host, double mouseX, double mouseY, int button);

    /**
     * Scrolling is optional; the default ignores the wheel and reports the event as not handled.
     */
    default boolean mouseScrolled(RVP_TacticalMapHost host,
                                  double mouseX,
                                  double mouseY,
                                  double wheelDelta) {
        return false;
    }

    boolean mouseDragged(RVP_TacticalMapHost host,
                         double mouseX,
                         double mouseY,
                         int button,
                         double dragX,
                         double dragY);

    boolean mouseReleased(RVP_TacticalMapHost host, double mouseX, double mouseY, int button);

    void renderOverlay(RVP_TacticalMapHost host,
                       GuiGraphics graphics,
                       int mouseX,
                       int mouseY,
                       float partialTick);

    void onClose();
}
