/*
 * Captures what a particle would render by handing it a VertexConsumer that records only vertex
 * positions and the alpha from the colour call. It then derives the quad's centre, half-size and
 * alpha from the four recorded corners. The centre is offset by the camera's m_90583_() vector,
 * which places it in the same frame the tests compare against ground heights.
 */
package org.zenmerio.rvp.client.particle;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Camera;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.phys.Vec3;

/** What a particle draws at its current position: the quad's centre, half-size and alpha (0-255). */
record ParticleProbe(Vec3 center, double halfSize, int alpha) {
    static ParticleProbe of(Particle particle) {
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        List<double[]> corners = new ArrayList<>();
        // A one-element array lets the anonymous consumer write the alpha, and the last colour
        // call is the one kept.
        int[] alpha = new int[1];
        particle.m_5744_(new VertexConsumer() {
            @Override public VertexConsumer m_5483_(double x, double y, double z) { corners.add(new double[] {x, y, z}); return this; }
            @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { alpha[0] = a; return this; }
            @Override public VertexConsumer m_7421_(float u, float v) { return this; }
            @Override public VertexConsumer m_7122_(int u, int v) { return this; }
            @Override public VertexConsumer m_7120_(int u, int v) { return this; }
            @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
            @Override public void m_5752_() { }
            @Override public void m_7404_(int r, int g, int b, int a) { }
            @Override public void m_141991_() { }
        }, camera, 1.0F);
        double[] sum = new double[3];
        // Each coordinate is divided by 4, so the sum is the centroid only when exactly four
        // corners were emitted.
        corners.forEach(c -> { sum[0] += c[0] / 4; sum[1] += c[1] / 4; sum[2] += c[2] / 4; });
        // Corners 0 and 2 are taken as the opposite ends of one diagonal of the quad.
        double[] a = corners.get(0);
        double[] c = corners.get(2);
        double diagonal = Math.sqrt((a[0] - c[0]) * (a[0] - c[0]) + (a[1] - c[1]) * (a[1] - c[1]) + (a[2] - c[2]) * (a[2] - c[2]));
        // For a square of half-size h the diagonal is 2h·√2 = h·√8, so dividing by √8 gives h
        // back. For example, a diagonal of √8 ≈ 2.83 gives a half-size of 1.0.
        return new ParticleProbe(camera.m_90583_().m_82520_(sum[0], sum[1], sum[2]), diagonal / Math.sqrt(8.0D), alpha[0]);
    }
}
