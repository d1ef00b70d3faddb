// Stand-in for Minecraft's LevelRenderer (host): the world renderer; rebuilding does nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;

public class LevelRenderer {
    private ViewArea f_109469_;
    private int f_109438_ = -1;
    /** The camera position and section the terrain was last set up for, and whether all sections need an update. */
    private double f_109419_;
    private double f_109420_;
    private double f_109421_;
    private int f_109422_;
    private int f_109423_;
    private int f_109424_;
    private boolean f_194300_;

    /** allChanged */
    public void m_109818_() {
    }

    /** setupRender: drawing stays plain (the mod's mixin injects at its head). */
    private void m_194338_(Camera camera, Frustum frustum, boolean capturedFrustum, boolean spectator) {
    }
}
