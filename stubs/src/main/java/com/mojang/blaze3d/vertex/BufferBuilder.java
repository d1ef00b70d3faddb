// Stand-in for blaze3d's BufferBuilder (host): accepts vertices, counts them and keeps their positions; draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;
    private final java.util.List<double[]> positions = new java.util.ArrayList<>();
    private double[] position;

    /**
     * The capacity is ignored here; the real BufferBuilder allocates a byte buffer of that size.
     */
    public BufferBuilder(int capacity) {
    }

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
        positions.clear();
    }

    /** Host side: the positions of the vertices of the buffer last begun, in order. */
    public java.util.List<double[]> positions() {
        return positions;
    }

    /** building */
    public boolean m_85732_() {
        return building;
    }

    /** end */
    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        position = new double[] {x, y, z};
        return this;
    }

    /**
     * Color, texture, overlay, light and normal calls are ignored in this stub, while the real
     * builder writes them into its vertex data; only the position is kept.
     */
    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
        positions.add(position);
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
    }

    @Override
    public void m_141991_() {
    }

    public static final class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final int vertexCount;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
            this.mode = mode;
            this.format = format;
            this.vertexCount = vertexCount;
        }

        /** release */
        public void m_231200_() {
        }
    }
}
