// Stand-in for Minecraft's NarratableEntry (host): marks something the narrator could read (narration is not modelled).
package net.minecraft.client.gui.narration;

/**
 * Declares nothing, unlike Minecraft's, which gives a narration priority and narration output.
 */
public interface NarratableEntry {
}
