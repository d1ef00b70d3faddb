// Stand-in for blaze3d's TextureTarget (host): an off-screen framebuffer of a given size.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(useDepth);
        // onOsx is ignored here, where Minecraft passes it on to buffer creation.
        allocate(width, height);
    }
}
