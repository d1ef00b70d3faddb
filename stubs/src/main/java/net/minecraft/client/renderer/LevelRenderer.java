// Stand-in for Minecraft's LevelRenderer (host): the world renderer; rebuilding does nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;

public class LevelRenderer {
    private ViewArea f_109469_;
    private int f_109438_ = -1;

    /** allChanged */
    public void m_109818_() {
    }

    /** setupRender: drawing stays plain (the mod's mixin injects at its head). */
    private void m_194338_(Camera camera, Frustum frustum, boolean capturedFrustum, boolean spectator) {
    }
}
