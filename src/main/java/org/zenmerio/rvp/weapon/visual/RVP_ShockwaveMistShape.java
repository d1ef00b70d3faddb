package org.zenmerio.rvp.weapon.visual;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class RVP_ShockwaveMistShape {
    private RVP_ShockwaveMistShape() {
    }

    public record Puff(double x, double y, double z, float depth, float size, float opacity, float spin) {
        /** Pulls the puff inward by the clamped thickness, weighted by its depth. */
        public float radialFactor(float thickness) {
            float clamped = Math.max(0.0F, Math.min(1.0F, thickness));
            // With thickness 1, a puff of depth 0 keeps 0.85 of its radius and a puff of depth 1
            // collapses to 0.
            return 1.0F - clamped * (0.15F + depth * 0.85F);
        }
    }

    /**
     * Builds seeded random puffs on the unit sphere, or on the upper hemisphere when requested.
     * Each puff has random depth, size, opacity, and spin.
     */
    public static List<Puff> create(long seed, int count, boolean hemisphere) {
        Random random = new Random(seed);
        List<Puff> result = new ArrayList<>();
        // Count is clamped to 0..512, so a negative count yields an empty list.
        int boundedCount = Math.max(0, Math.min(512, count));
        for (int index = 0; index < boundedCount; index++) {
            // A uniform height and a uniform angle spread puffs evenly by surface area over the
            // sphere or hemisphere.
            double y = hemisphere ? random.nextDouble() : random.nextDouble() * 2.0D - 1.0D;
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
            result.add(new Puff(
                    Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal,
                    random.nextFloat(), 0.65F + random.nextFloat() * 0.70F,
                    0.45F + random.nextFloat() * 0.55F, (float) (random.nextDouble() * Math.PI * 2.0D)));
        }
        // The same seed and count always give the same puffs.
        return List.copyOf(result);
    }

    public record Vertex(double x, double y, double z, float u, float v) {
    }

    /**
     * Clips a polygon to the part located at or above groundY.
     * Crossing edges get interpolated positions and texture coordinates.
     */
    public static List<Vertex> clipAbove(List<Vertex> polygon, double groundY) {
        if (polygon.isEmpty() || !Double.isFinite(groundY)) {
            return List.of();
        }
        List<Vertex> clipped = new ArrayList<>(6);
        // Starting from the last vertex means the closing edge back to the first vertex is also
        // clipped.
        Vertex previous = polygon.get(polygon.size() - 1);
        for (Vertex current : polygon) {
            boolean before = previous.y() >= groundY;
            boolean after = current.y() >= groundY;
            // The division below runs only on a crossing edge, where the two heights differ, so it
            // cannot divide by zero.
            if (before != after) {
                double t = (groundY - previous.y()) / (current.y() - previous.y());
                clipped.add(new Vertex(
                        previous.x() + (current.x() - previous.x()) * t, groundY,
                        previous.z() + (current.z() - previous.z()) * t,
                        (float) (previous.u() + (current.u() - previous.u()) * t),
                        (float) (previous.v() + (current.v() - previous.v()) * t)));
            }
            // Vertices exactly on groundY count as above and are kept.
            if (after) {
                clipped.add(current);
            }
            previous = current;
        }
        return List.copyOf(clipped);
    }
}
