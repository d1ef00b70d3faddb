/*
 * Caches a chain of up to six off-screen render targets, one per halving step, so a blur can
 * downsample into them without reallocating every frame. Each target is rebuilt only when its
 * stored size differs from the size requested. `prepareOne` walks the same halving sequence as the
 * blur and builds at most one level per call, so allocation can be spread over several frames.
 * `release` frees every cached target.
 */
package org.zenmerio.rvp.client.gui;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

public final class RVP_GuiBlurBuffers {
    public static final int COUNT = 6;

    private final RenderTarget[] levels = new RenderTarget[COUNT];

    /**
     * Reuses slot `level` while its two size fields match `width` and `height`. Otherwise it frees
     * the old target, creates a new one with linear filtering and stores it. Any index outside
     * 0..COUNT-1 throws.
     */
    public RenderTarget level(int level, int width, int height) {
        RenderTarget target = levels[level];
        if (target == null || target.f_83915_ != width || target.f_83916_ != height) {
            if (target != null) target.m_83930_();
            target = new TextureTarget(width, height, false, Minecraft.f_91002_);
            levels[level] = target;
            target.m_83936_(GL11.GL_LINEAR);
        }
        return target;
    }

    /** Allocates at most one missing or mis-sized level per call; returns true once all levels fit. */
    public boolean prepareOne(int width, int height, int minWidth) {
        int w = width;
        int h = height;
        // With width 1920 and minWidth 120, the sizes go 960, 480, 240, 120 and then stop, so
        // levels 0 to 3 are checked.
        for (int i = 0; i < COUNT && w > minWidth; i++) {
            w = Math.max(1, (w + 1) / 2);
            h = Math.max(1, (h + 1) / 2);
            RenderTarget target = levels[i];
            if (target == null || target.f_83915_ != w || target.f_83916_ != h) {
                try {
                    level(i, w, h);
                } finally {
                    Minecraft.m_91087_().m_91385_().m_83947_(true);
                }
                return false;
            }
        }
        return true;
    }

    public void release() {
        for (int i = 0; i < COUNT; i++) {
            if (levels[i] != null) levels[i].m_83930_();
            levels[i] = null;
        }
    }
}
