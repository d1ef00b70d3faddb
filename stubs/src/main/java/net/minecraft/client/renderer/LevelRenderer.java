// Stand-in for Minecraft's LevelRenderer (host): the world renderer; rebuilding does nothing.
package net.minecraft.client.renderer;

public class LevelRenderer {
    private ViewArea f_109469_;
    private int f_109438_ = -1;

    /** allChanged */
    public void m_109818_() {
    }
}
