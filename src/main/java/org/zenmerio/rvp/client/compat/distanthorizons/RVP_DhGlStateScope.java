/*
 * Snapshots a fixed list of GL state in the constructor and writes it all back in close, so it
 * suits try-with-resources around a pass: capture() first, the pass's own GL changes inside,
 * close() at the end. Every value is read back from GL with glGet and glIsEnabled calls. Only
 * texture unit 0's 2D binding is saved, plus the sampler bindings of units 0 to 7, so textures a
 * pass binds on other units stay bound after close. Most restores go through RVP_GlStateSync,
 * while sampler bindings and the viewport are set with raw GL calls.
 */
package org.zenmerio.rvp.client.compat.distanthorizons;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;
import org.zenmerio.rvp.client.render.RVP_GlStateSync;

/**
 * The GL state a pass changes, captured on open and put back on close (framebuffers, viewport,
 * program, texture unit 0, sampler bindings, blend, depth, cull, scissor, colour mask), so the
 * game draws on as if the pass had not run.
 */
public final class RVP_DhGlStateScope implements AutoCloseable {
    /** Texture units whose sampler bindings are saved and may be cleared. */
    private static final int SAMPLER_UNITS = 8;
    private final int drawFramebuffer;
    private final int readFramebuffer;
    /**
     * x, y, width and height, in the order glGetIntegerv returns them.
     */
    private final int[] viewport = new int[4];
    private final int program;
    /**
     * The unit that was active before capture, held as a GL_TEXTUREi enum value rather than an
     * index.
     */
    private final int activeTexture;
    private final int texture0;
    private final int[] samplers = new int[SAMPLER_UNITS];
    private final boolean blend;
    private final int blendSourceRgb;
    private final int blendDestinationRgb;
    private final int blendSourceAlpha;
    private final int blendDestinationAlpha;
    private final int blendEquationRgb;
    private final int blendEquationAlpha;
    private final boolean depthTest;
    private final boolean depthMask;
    private final int depthFunction;
    private final boolean cull;
    private final boolean scissor;
    private final boolean[] colorMask = new boolean[4];

    private RVP_DhGlStateScope() {
        drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Texture binding queries read the active unit, so unit 0 is selected before its 2D
        // binding is read.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        texture0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        for (int unit = 0; unit < SAMPLER_UNITS; unit++) {
            // GL_SAMPLER_BINDING also reads the active unit, hence the switch per unit. The unit
            // number is added to GL_TEXTURE0 because glActiveTexture takes an enum.
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            samplers[unit] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
        }
        // Puts the caller's active unit back, so capturing itself changes nothing.
        GL13.glActiveTexture(activeTexture);
        blend = GL11.glIsEnabled(GL11.GL_BLEND);
        blendSourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        blendDestinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        blendSourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        blendDestinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        blendEquationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        blendEquationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        // The colour mask comes back as four bytes, one per channel in RGBA order; the stack
        // buffer is freed when the try block ends.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer mask = stack.malloc(4);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
            for (int i = 0; i < 4; i++) {
                colorMask[i] = mask.get(i) != 0;
            }
        }
    }

    public static RVP_DhGlStateScope capture() {
        return new RVP_DhGlStateScope();
    }

    /** Clears the sampler objects of the saved units, so texture parameters apply; close puts them back. */
    public void unbindSamplers() {
        // A bound sampler object overrides a texture's own filter and wrap parameters, so units 0
        // to 7 are cleared here; close binds the saved samplers again.
        for (int unit = 0; unit < SAMPLER_UNITS; unit++) {
            GL33.glBindSampler(unit, 0);
        }
    }

    @Override
    public void close() {
        // glBindSampler takes the unit number directly, so no active-texture switch is needed
        // here.
        for (int unit = 0; unit < SAMPLER_UNITS; unit++) {
            GL33.glBindSampler(unit, samplers[unit]);
        }
        // Order matters: unit 0 is made active so that texture0 lands on it, and only then is the
        // saved active unit restored. Restoring the active unit first would bind texture0 to the
        // wrong unit.
        RVP_GlStateSync.activeTexture(GL13.GL_TEXTURE0);
        RVP_GlStateSync.bindTexture2D(texture0);
        RVP_GlStateSync.activeTexture(activeTexture);
        // Read and draw framebuffers are restored separately, since a pass may change them
        // independently, as RVP_DhDepthCopy does with the read binding.
        RVP_GlStateSync.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
        RVP_GlStateSync.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
        GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        RVP_GlStateSync.useProgram(program);
        RVP_GlStateSync.restoreBlend(blend, blendSourceRgb, blendDestinationRgb, blendSourceAlpha,
                blendDestinationAlpha, blendEquationRgb, blendEquationAlpha);
        RVP_GlStateSync.depthTest(depthTest);
        RVP_GlStateSync.depthMask(depthMask);
        RVP_GlStateSync.depthFunction(depthFunction);
        RVP_GlStateSync.cull(cull);
        RVP_GlStateSync.scissor(scissor);
        RVP_GlStateSync.colorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
    }
}
