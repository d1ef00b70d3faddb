/*
 * Records the vertices drawn through wrapped vertex consumers into flat float arrays, one reusable
 * batch per texture id and space flag, while still forwarding each call to the wrapped consumer.
 * Each finished vertex stores nine floats, so four consecutive strides from an offset form the
 * group that Batch.intersects tests against light spheres. beginFrame resets batch sizes and the
 * shared vertex count before a frame's capture; clear discards the batches entirely.
 */
package org.zenmerio.rvp.client.light;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Captures vertex positions, UVs and colours passed through a VertexConsumer, batched per texture. */
public final class RVP_SmokeLightGeometry {
    /**
     * Floats per vertex, in order: x, y, z, u, v, r, g, b, a.
     */
    static final int STRIDE = 9;
    /**
     * Cap on captured vertices summed across all batches per frame; it also bounds how far any one
     * batch's array can grow.
     */
    static final int MAX_VERTICES = 131_072;

    /**
     * LinkedHashMap keeps batches in first-capture order, so iteration order stays stable from
     * frame to frame.
     */
    private final Map<Long, Batch> batches = new LinkedHashMap<>();
    private int vertices;

    public void beginFrame() {
        vertices = 0;
        // Sizes reset but the arrays are kept, so a steady frame reuses storage without
        // reallocating.
        batches.values().forEach(batch -> batch.size = 0);
    }

    public void clear() {
        batches.clear();
        vertices = 0;
    }

    public VertexConsumer capture(VertexConsumer delegate, int texture) {
        return capture(delegate, texture, false);
    }

    public VertexConsumer capture(VertexConsumer delegate, int texture, boolean viewSpace) {
        // Non-positive texture ids bypass capture: the original consumer is returned and nothing
        // is recorded.
        if (texture <= 0) return delegate;
        // Texture and flag share one key: texture 5 gives 11 in view space and 10 otherwise, so
        // the two spaces get separate batches.
        long key = ((long) texture << 1) | (viewSpace ? 1L : 0L);
        Batch batch = batches.computeIfAbsent(key, ignored -> new Batch(texture, viewSpace));
        // Each call gets a new wrapper over a shared batch, so several captures with the same key
        // append to one array.
        return new Capture(delegate, batch);
    }

    Collection<Batch> batches() {
        return batches.values();
    }

    public int vertexCount() {
        return vertices;
    }

    static final class Batch {
        final int texture;
        final boolean viewSpace;
        /**
         * Starts with room for 256 vertices and grows when a vertex ends and the array is full.
         */
        float[] data = new float[STRIDE * 256];
        /**
         * Count of floats used in data; each vertex adds exactly STRIDE.
         */
        int size;

        Batch(int texture, boolean viewSpace) { this.texture = texture; this.viewSpace = viewSpace; }

        boolean intersects(int offset, List<RVP_ScreenLight> lights, Vec3 camera) {
            return intersects(offset, lights, camera, null);
        }

        /**
         * Averages the four vertices at offset into a centre and takes the largest corner distance
         * as the radius, then returns true on the first light whose radius sphere strictly
         * overlaps that sphere. Light centres are light position minus camera, or viewSpheres
         * entries index*4 to index*4+2 when given. Example: corners (±1,±1,0) give centre at the
         * origin and radius about 1.414, and a light of radius 3 at distance 4 overlaps since 16 <
         * 4.414² ≈ 19.5.
         */
        boolean intersects(int offset, List<RVP_ScreenLight> lights, Vec3 camera, float[] viewSpheres) {
            double centerX = 0.0D, centerY = 0.0D, centerZ = 0.0D;
            for (int vertex = 0; vertex < 4; vertex++) {
                int at = offset + vertex * STRIDE;
                centerX += data[at] * 0.25D;
                centerY += data[at + 1] * 0.25D;
                centerZ += data[at + 2] * 0.25D;
            }
            double radiusSquared = 0.0D;
            for (int vertex = 0; vertex < 4; vertex++) {
                int at = offset + vertex * STRIDE;
                double x = data[at] - centerX;
                double y = data[at + 1] - centerY;
                double z = data[at + 2] - centerZ;
                radiusSquared = Math.max(radiusSquared, x * x + y * y + z * z);
            }
            double radius = Math.sqrt(radiusSquared);
            for (int index = 0; index < lights.size(); index++) {
                RVP_ScreenLight light = lights.get(index);
                double x = (viewSpheres == null ? light.position().f_82479_ - camera.f_82479_ : viewSpheres[index * 4]) - centerX;
                double y = (viewSpheres == null ? light.position().f_82480_ - camera.f_82480_ : viewSpheres[index * 4 + 1]) - centerY;
                double z = (viewSpheres == null ? light.position().f_82481_ - camera.f_82481_ : viewSpheres[index * 4 + 2]) - centerZ;
                double influence = radius + light.radius();
                if (x * x + y * y + z * z < influence * influence) return true;
            }
            return false;
        }
    }

    private final class Capture implements VertexConsumer {
        private final VertexConsumer delegate;
        private final Batch batch;
        /**
         * Values for the vertex being built; colour starts as opaque white, and nothing is reset
         * when a vertex ends, so unset UV or colour carries over from the previous vertex.
         */
        private final float[] current = new float[] { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F };

        Capture(VertexConsumer delegate, Batch batch) { this.delegate = delegate; this.batch = batch; }

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            // A null delegate turns the wrapper into a pure recorder; every forwarded call checks
            // for it.
            if (delegate != null) delegate.m_5483_(x, y, z);
            current[0] = (float) x; current[1] = (float) y; current[2] = (float) z; return this;
        }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            if (delegate != null) delegate.m_6122_(r, g, b, a);
            // Byte colour becomes 0 to 1, so 255 gives 1.0 and 128 about 0.502.
            current[5] = r / 255.0F; current[6] = g / 255.0F; current[7] = b / 255.0F; current[8] = a / 255.0F; return this;
        }
        @Override public VertexConsumer m_7421_(float u, float v) {
            if (delegate != null) delegate.m_7421_(u, v);
            current[3] = u; current[4] = v; return this;
        }
        /**
         * These three calls are only forwarded; their values are not part of the stored layout.
         */
        @Override public VertexConsumer m_7122_(int u, int v) { if (delegate != null) delegate.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { if (delegate != null) delegate.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { if (delegate != null) delegate.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() {
            if (delegate != null) delegate.m_5752_();
            // The delegate has already been called, so past the cap vertices still reach it but
            // stop being recorded; vertices is the outer field shared by all wrappers.
            if (vertices >= MAX_VERTICES) return;
            if (batch.size + STRIDE > batch.data.length) {
                // Doubling is capped at STRIDE * MAX_VERTICES; the global cap above keeps size
                // within that bound.
                batch.data = Arrays.copyOf(batch.data, Math.min(STRIDE * MAX_VERTICES, batch.data.length * 2));
            }
            boolean finite = true;
            for (float value : current) finite &= Float.isFinite(value);
            // A vertex holding any NaN or infinite value is stored as nine zeros instead of being
            // skipped, so later vertices stay aligned in groups of four.
            if (finite) System.arraycopy(current, 0, batch.data, batch.size, STRIDE);
            else Arrays.fill(batch.data, batch.size, batch.size + STRIDE, 0.0F);
            batch.size += STRIDE;
            vertices++;
        }
        @Override public void m_7404_(int r, int g, int b, int a) {
            if (delegate != null) delegate.m_7404_(r, g, b, a);
            current[5] = r / 255.0F; current[6] = g / 255.0F; current[7] = b / 255.0F; current[8] = a / 255.0F;
        }
        @Override public void m_141991_() { if (delegate != null) delegate.m_141991_(); }
    }
}
