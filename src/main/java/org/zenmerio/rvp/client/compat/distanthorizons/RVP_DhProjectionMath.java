/*
 * Pure matrix math with no GL calls. One static method checks that a matrix has the shape of a
 * perspective projection, and if so returns its inverse together with the window depth that empty
 * sky lands at.
 */
package org.zenmerio.rvp.client.compat.distanthorizons;

import java.util.Optional;

import org.joml.Matrix4f;

/**
 * Reads what the light passes need from a perspective projection (the game's or Distant
 * Horizons'): its inverse, and the depth-buffer value of empty sky under it.
 */
public final class RVP_DhProjectionMath {
    private RVP_DhProjectionMath() {
    }

    /**
     * inverseProjection turns clip space back to view space; emptyDepth is the window depth (0..1)
     * the farthest point maps to, 1 for an ordinary projection.
     */
    public record ProjectionAnalysis(Matrix4f inverseProjection, float emptyDepth) {
    }

    /** Empty unless the matrix is a finite, invertible perspective projection looking down -Z. */
    public static Optional<ProjectionAnalysis> analyzeFromProjection(Matrix4f projection) {
        if (projection == null || !projection.isFinite()) {
            return Optional.empty();
        }
        // A perspective projection copies -z into w: m23 = -1 and m33 = 0.
        if (Math.abs(projection.m23() + 1.0F) > 1.0E-4F || Math.abs(projection.m33()) > 1.0E-4F) {
            // Orthographic matrices, with m23 of 0 and m33 of 1, fail this test and give an empty
            // result.
            return Optional.empty();
        }
        float determinant = projection.determinant();
        // A determinant this close to zero means the matrix cannot be inverted reliably.
        if (!Float.isFinite(determinant) || Math.abs(determinant) < 1.0E-12F) {
            return Optional.empty();
        }
        // As z goes to -infinity, NDC depth tends to -m22; a finite far plane maps to 1 or more.
        float emptyDepth = Math.max(0.0F, Math.min(1.0F, 0.5F - 0.5F * projection.m22()));
        // Example: a near plane of 0.05 and a far plane of 1000 give m22 of about -1.0001, so 0.5
        // - 0.5·m22 is about 1.00005, which clamps to 1. A matrix with m22 = -0.8 gives 0.9. The
        // inverse is taken on a copy because JOML's invert changes the matrix it is called on.
        return Optional.of(new ProjectionAnalysis(new Matrix4f(projection).invert(), emptyDepth));
    }
}
