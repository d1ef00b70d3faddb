// Stand-in for Minecraft's ViewArea (host): the grid of render sections; repositioning does nothing.
package net.minecraft.client.renderer;

public class ViewArea {
    /** repositionCamera */
    public void m_110850_(double x, double z) {
    }
}
