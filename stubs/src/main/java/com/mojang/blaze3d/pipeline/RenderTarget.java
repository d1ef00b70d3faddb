// Stand-in for blaze3d's RenderTarget (host): a framebuffer holding its size, ids and clear colour; GL does nothing.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextId = 1;

    public int f_83915_;
    public int f_83916_;
    public int f_83917_;
    public int f_83918_;
    public int f_83920_ = -1;
    public final boolean useDepth;
    private int colorTextureId = -1;
    private int depthTextureId = -1;
    private final float[] clearColor = {1.0F, 1.0F, 1.0F, 0.0F};
    private int filterMode;
    private boolean stencil;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    /** Host side: sets the size and hands out fresh ids (createBuffers without GL). */
    protected void allocate(int width, int height) {
        f_83917_ = width;
        f_83918_ = height;
        f_83915_ = width;
        f_83916_ = height;
        // Ids come from one static counter shared by every target, where Minecraft asks GL for new
        // framebuffer and texture objects.
        f_83920_ = nextId++;
        colorTextureId = nextId++;
        depthTextureId = useDepth ? nextId++ : -1;
    }

    /** bindWrite */
    public void m_83947_(boolean setViewport) {
    }

    /** unbindWrite */
    public void m_83970_() {
    }

    /** clear */
    public void m_83954_(boolean onOsx) {
    }

    /** destroyBuffers */
    public void m_83930_() {
        // Only the ids are reset; Minecraft's version also deletes the GL framebuffer and
        // textures.
        f_83920_ = -1;
        colorTextureId = -1;
        depthTextureId = -1;
    }

    /** getColorTextureId */
    public int m_83975_() {
        return colorTextureId;
    }

    /** getDepthTextureId */
    public int m_83980_() {
        return depthTextureId;
    }

    /** setClearColor */
    public void m_83931_(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    /** setFilterMode */
    public void m_83936_(int mode) {
        // The mode is only stored; Minecraft's version also binds the colour texture and sets its
        // GL filter parameters.
        filterMode = mode;
    }

    public boolean isStencilEnabled() {
        return stencil;
    }

    public void enableStencil() {
        stencil = true;
    }
}
