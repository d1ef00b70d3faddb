// Stand-in for blaze3d's GlStateManager (host): GL state calls that do nothing.
package com.mojang.blaze3d.platform;

/**
 * Every GL method here has an empty body, so nothing reaches OpenGL and no GL state changes,
 * unlike the game's class, which forwards each call to OpenGL.
 */
public class GlStateManager {
    public static void _bindTexture(int texture) {
    }

    public static void _enableScissorTest() {
    }

    public static void _disableScissorTest() {
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glUseProgram(int program) {
    }

    public static void _glBindVertexArray(int array) {
    }

    public static void _glBindBuffer(int target, int buffer) {
    }

    public enum SourceFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1),
        ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773),
        ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770),
        SRC_ALPHA_SATURATE(776), SRC_COLOR(768), ZERO(0);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1),
        ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773),
        ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770),
        SRC_COLOR(768), ZERO(0);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
