/*
 * Owns one framebuffer with a colour texture and a depth texture attached, all sized together.
 * ensureSize builds or rebuilds them, bindAndClear readies the target for drawing, the id getters
 * hand the GL names to other code, and release deletes everything. All ids read 0 until ensureSize
 * has run, and again after release.
 */
package org.zenmerio.rvp.client.compat.distanthorizons;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.zenmerio.rvp.client.render.RVP_GlStateSync;

/**
 * The offscreen framebuffer remote vehicles are drawn into: an RGBA colour texture and a depth
 * texture, made on first use and remade when the size changes.
 */
public final class RVP_RemoteVehicleOffscreenTarget {
    /**
     * 0 means nothing has been made; the check in ensureSize looks at this field alone.
     */
    private int framebuffer;
    private int colorTexture;
    private int depthTexture;
    private int width;
    private int height;

    public void ensureSize(int width, int height) {
        if (framebuffer != 0 && this.width == width && this.height == height) {
            return;
        }
        // Releasing first deletes the old framebuffer and textures before new ones replace them,
        // so a resize leaves no earlier objects behind.
        release();
        colorTexture = texture(width, height, GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        depthTexture = texture(width, height, GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
        framebuffer = GL30.glGenFramebuffers();
        // Binding to GL_FRAMEBUFFER sets both the read and draw bindings, and this framebuffer
        // stays bound when ensureSize returns.
        RVP_GlStateSync.bindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTexture, 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexture, 0);
        this.width = width;
        this.height = height;
    }

    private static int texture(int width, int height, int internalFormat, int format, int type) {
        int texture = GL11.glGenTextures();
        RVP_GlStateSync.bindTexture2D(texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // A null buffer allocates storage without uploading data.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
        return texture;
    }

    /** Binds the target and clears it to transparent colour and far depth, over its whole size. */
    public void bindAndClear() {
        RVP_GlStateSync.bindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        // Sets the viewport to the whole target, so drawing is not limited to the region set
        // before.
        GL11.glViewport(0, 0, width, height);
        // glClear obeys the scissor test and the write masks, so scissor is switched off and every
        // mask on. Otherwise parts of the old image could survive the clear.
        RVP_GlStateSync.scissor(false);
        RVP_GlStateSync.colorMask(true, true, true, true);
        RVP_GlStateSync.depthMask(true);
        GL11.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        // Depth 1.0 is the far end, so under a less-than depth test anything drawn nearer replaces
        // the cleared value.
        GL11.glClearDepth(1.0D);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
    }

    public int framebufferId() {
        return framebuffer;
    }

    public int colorTextureId() {
        return colorTexture;
    }

    public int depthTextureId() {
        return depthTexture;
    }

    public void release() {
        // Each handle is deleted only when non-zero and then zeroed, so release may run twice or
        // before ensureSize without deleting anything twice.
        if (framebuffer != 0) {
            GL30.glDeleteFramebuffers(framebuffer);
            framebuffer = 0;
        }
        if (colorTexture != 0) {
            GL11.glDeleteTextures(colorTexture);
            colorTexture = 0;
        }
        if (depthTexture != 0) {
            GL11.glDeleteTextures(depthTexture);
            depthTexture = 0;
        }
        width = 0;
        height = 0;
    }
}
