// Stand-in for Minecraft's Overlay (host): a full-screen overlay such as the loading one.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

/**
 * Lacks Minecraft's isPauseScreen, which returns true there.
 */
public abstract class Overlay implements Renderable {
}
