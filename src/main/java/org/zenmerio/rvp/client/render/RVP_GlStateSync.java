/*
 * Each method sends one OpenGL state change straight to the driver through LWJGL and then makes
 * the same change through RenderSystem or GlStateManager, so the game's cached view of GL state
 * matches what the driver holds. The raw call always comes first and the cache call second, with
 * the same arguments. That keeps both sides in step even if they had drifted apart before the
 * call. restoreBlend combines these setters to put back a whole blend configuration in one call.
 */
package org.zenmerio.rvp.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class RVP_GlStateSync {
    private RVP_GlStateSync() {}

    /**
     * unit is a GL texture-unit enum such as GL_TEXTURE0 plus an index, not a bare index; both
     * calls take that same form.
     */
    public static void activeTexture(int unit) {
        GL13.glActiveTexture(unit);
        RenderSystem.activeTexture(unit);
    }

    /**
     * Binds to whichever unit is active at the moment, so call activeTexture first when a specific
     * unit is meant.
     */
    public static void bindTexture2D(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        RenderSystem.bindTexture(texture);
    }

    /**
     * target is a GL framebuffer target such as GL_FRAMEBUFFER, and passing 0 selects the default
     * framebuffer.
     */
    public static void bindFramebuffer(int target, int framebuffer) {
        GL30.glBindFramebuffer(target, framebuffer);
        GlStateManager._glBindFramebuffer(target, framebuffer);
    }

    /**
     * Passing 0 leaves no program in use on both the driver and the cache side.
     */
    public static void useProgram(int program) {
        GL20.glUseProgram(program);
        GlStateManager._glUseProgram(program);
    }

    public static void depthTest(boolean enabled) {
        if (enabled) {
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            RenderSystem.enableDepthTest();
        } else {
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            RenderSystem.disableDepthTest();
        }
    }

    public static void depthMask(boolean enabled) {
        GL11.glDepthMask(enabled);
        RenderSystem.depthMask(enabled);
    }

    public static void depthFunction(int function) {
        GL11.glDepthFunc(function);
        RenderSystem.depthFunc(function);
    }

    public static void cull(boolean enabled) {
        if (enabled) {
            GL11.glEnable(GL11.GL_CULL_FACE);
            RenderSystem.enableCull();
        } else {
            GL11.glDisable(GL11.GL_CULL_FACE);
            RenderSystem.disableCull();
        }
    }

    /**
     * Unlike the other toggles, this one mirrors into the cache through the low-level
     * GlStateManager calls rather than RenderSystem.
     */
    public static void scissor(boolean enabled) {
        if (enabled) {
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GlStateManager._enableScissorTest();
        } else {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GlStateManager._disableScissorTest();
        }
    }

    public static void blend(boolean enabled) {
        if (enabled) {
            GL11.glEnable(GL11.GL_BLEND);
            RenderSystem.enableBlend();
        } else {
            GL11.glDisable(GL11.GL_BLEND);
            RenderSystem.disableBlend();
        }
    }

    public static void blendFunction(int sourceRgb,
                                     int destinationRgb,
                                     int sourceAlpha,
                                     int destinationAlpha) {
        GL14.glBlendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
        RenderSystem.blendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GL11.glColorMask(red, green, blue, alpha);
        RenderSystem.colorMask(red, green, blue, alpha);
    }

    /**
     * Puts back blend state, for example values saved before a draw. The function goes first, then
     * the equation, then the enable flag.
     */
    public static void restoreBlend(boolean enabled,
                                    int sourceRgb,
                                    int destinationRgb,
                                    int sourceAlpha,
                                    int destinationAlpha,
                                    int equationRgb,
                                    int equationAlpha) {
        blendFunction(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
        // The equation goes only to the driver here; no cache call follows it as it does for the
        // other settings.
        GL20.glBlendEquationSeparate(equationRgb, equationAlpha);
        blend(enabled);
    }
}
