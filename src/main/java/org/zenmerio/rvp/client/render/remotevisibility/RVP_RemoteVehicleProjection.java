/*
 * Builds and compares perspective projection matrices for the remote-vehicle pass. plan copies the
 * world projection and rewrites only its depth terms. retainFrameFarPlane may push that far plane
 * out to an earlier pass's, and depthTransform derives the line that carries depth between two
 * projections. All of them read near and far back from the m22 and m32 entries of OpenGL-style
 * clip space, and they refuse matrices that are not perspective.
 */
package org.zenmerio.rvp.client.render.remotevisibility;

import java.util.Optional;

import org.joml.Matrix4f;

/**
 * Projection maths of the offscreen remote-vehicle pass. Remote vehicles lie beyond the world
 * projection's far plane, so they are drawn under their own projection; depth then has to be
 * carried between the two. For perspective projections that share a view, NDC depth under one is a
 * linear function of NDC depth under the other: target = scale * (source - 1) + atSourceFar.
 */
public final class RVP_RemoteVehicleProjection {
    private RVP_RemoteVehicleProjection() {
    }

    /** The projection one offscreen pass draws with. */
    public record ProjectionPlan(Matrix4f offscreenProjection) {
    }

    /** How NDC depth under one projection maps to another: its slope and where source far lands. */
    public record DepthTransform(float scale, float atSourceFar) {
        public float apply(float sourceDepth) {
            // At sourceDepth 1, the source far plane, this returns atSourceFar.
            return scale * (sourceDepth - 1.0F) + atSourceFar;
        }
    }

    /** A plan with the world projection's field of view and the given depth range. */
    public static ProjectionPlan plan(Matrix4f worldProjection, float near, float far) {
        // Copying keeps the world's field of view and aspect; only the depth entries change.
        Matrix4f projection = new Matrix4f(worldProjection);
        // OpenGL depth terms: near 1 and far 3 give m22 -2 and m32 -3.
        projection.m22(-(far + near) / (far - near));
        projection.m32(-2.0F * far * near / (far - near));
        return new ProjectionPlan(projection);
    }

    /**
     * A later pass of the same frame must reach at least as far as the previous one, so depth the
     * previous pass left can be carried into it: the plan's far plane is pushed out to the
     * previous far plane when that is farther. The field of view and near plane are kept.
     */
    public static ProjectionPlan retainFrameFarPlane(ProjectionPlan plan, Matrix4f previousProjection) {
        // Orthographic or malformed matrices, or no previous pass, leave the plan as it is.
        if (previousProjection == null || !perspective(plan.offscreenProjection()) || !perspective(previousProjection)) {
            return plan;
        }
        Matrix4f projection = plan.offscreenProjection();
        float near = near(projection);
        float far = far(projection);
        float previousFar = far(previousProjection);
        // The plan also comes back unchanged when the previous far is NaN, since the comparison is
        // then false.
        if (!(previousFar > far)) {
            return plan;
        }
        Matrix4f widened = new Matrix4f(projection);
        // Same formulas as plan, with the previous far and the plan's own near: a far of 500
        // against a previous 800 becomes 800.
        widened.m22(-(previousFar + near) / (previousFar - near));
        widened.m32(-2.0F * previousFar * near / (previousFar - near));
        return new ProjectionPlan(widened);
    }

    /** Empty unless both are perspective projections with a usable depth range. */
    public static Optional<DepthTransform> depthTransform(Matrix4f source, Matrix4f target) {
        if (source == null || target == null || !perspective(source) || !perspective(target)) {
            return Optional.empty();
        }
        // NDC depth is -m22 - m32 / z for view depth z; eliminating 1/z between the two gives a line.
        float scale = target.m32() / source.m32();
        // With a = m22 and b = m32, mapping source near 1, far 3 (a -2, b -3) to target near 1,
        // far 5 (a -1.5, b -2.5) gives scale 0.833 and offset -0.167.
        float offset = target.m32() * source.m22() / source.m32() - target.m22();
        // A zero slope would map every depth to one value, so it is refused along with non-finite
        // results.
        if (!Float.isFinite(scale) || !Float.isFinite(offset) || scale == 0.0F) {
            return Optional.empty();
        }
        // atSourceFar is scale + offset, 0.667 in that example, the target NDC depth of the source
        // far plane.
        return Optional.of(new DepthTransform(scale, scale + offset));
    }

    private static boolean perspective(Matrix4f projection) {
        // Perspective here means w takes -z (m23 -1, m33 0) and m32 is non-zero, each within a
        // small tolerance.
        return projection.isFinite() && Math.abs(projection.m23() + 1.0F) < 1.0E-4F
                && Math.abs(projection.m33()) < 1.0E-4F && Math.abs(projection.m32()) > 1.0E-12F;
    }

    static float near(Matrix4f projection) {
        // Inverts plan's depth terms: m22 -2 and m32 -3 give -3 / -3 = 1.
        return projection.m32() / (projection.m22() - 1.0F);
    }

    static float far(Matrix4f projection) {
        // Same example: -3 / (-2 + 1) = 3.
        return projection.m32() / (projection.m22() + 1.0F);
    }
}
