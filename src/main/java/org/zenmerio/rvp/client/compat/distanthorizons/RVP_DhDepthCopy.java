/*
 * Owns one GL depth texture together with its size. ensureSize makes or remakes the texture,
 * copyFrom fills it from a framebuffer's depth, textureId hands its name to other GL code, and
 * release frees it. ensureSize must come before copyFrom, which does nothing while no texture
 * exists.
 */
package org.zenmerio.rvp.client.compat.distanthorizons;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.zenmerio.rvp.client.render.RVP_GlStateSync;

/**
 * A depth texture that a framebuffer's depth is copied into, so a pass can read depth while it
 * draws to another target. Made on first use, remade when the size changes.
 */
public final class RVP_DhDepthCopy {
    /**
     * 0 means no texture exists; width and height describe the texture only while this is
     * non-zero.
     */
    private int texture;
    private int width;
    private int height;

    public void ensureSize(int width, int height) {
        // Example: ensureSize(1920, 1080) twice keeps the first texture, while a later
        // ensureSize(1280, 720) deletes it and makes a new one.
        if (texture != 0 && this.width == width && this.height == height) {
            return;
        }
        release();
        texture = GL11.glGenTextures();
        RVP_GlStateSync.bindTexture2D(texture);
        // Nearest filtering, so sampled depth values are never blended between texels.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // A null buffer only allocates storage; the contents stay undefined until copyFrom runs.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, width, height, 0,
                GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
        this.width = width;
        this.height = height;
    }

    /** Copies the framebuffer's depth from (x, y), this copy's size, into the texture. */
    public void copyFrom(int framebuffer, int x, int y) {
        if (texture == 0) {
            return;
        }
        RVP_GlStateSync.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        RVP_GlStateSync.bindTexture2D(texture);
        // Copies a width-by-height block starting at (x, y) of the read framebuffer into the
        // texture's corner. Because the texture holds depth, GL takes the source from the depth
        // buffer. The read framebuffer and this texture, on the active unit, stay bound
        // afterwards.
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, x, y, width, height);
    }

    /** 0 when nothing has been made. */
    public int textureId() {
        return texture;
    }

    public void release() {
        if (texture != 0) {
            GL11.glDeleteTextures(texture);
            texture = 0;
        }
        width = 0;
        height = 0;
    }
}
