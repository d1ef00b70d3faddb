// Stand-in for blaze3d's VertexBuffer (host): a GPU buffer that does nothing.
package com.mojang.blaze3d.vertex;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    /** bind */
    public void m_85921_() {
    }

    /** upload */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
    }

    /** draw */
    public void m_166882_() {
    }

    /** unbind */
    public static void m_85931_() {
    }

    @Override
    public void close() {
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
