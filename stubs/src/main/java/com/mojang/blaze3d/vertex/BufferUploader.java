// Stand-in for blaze3d's BufferUploader (host): drawing does nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** drawWithShader */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }

    /** invalidate */
    public static void m_231208_() {
    }
}
