// Stand-in for blaze3d's Tesselator (host): the one shared BufferBuilder.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(256);

    /** getInstance */
    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    /** getBuilder */
    public BufferBuilder m_85915_() {
        return builder;
    }

    /** end: ends the builder and draws it (drawing does nothing here) */
    public void m_85914_() {
        BufferUploader.m_231202_(builder.m_231175_());
    }
}
