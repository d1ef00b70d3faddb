/*
 * Routes untinted, triangle-only baked geometry chunks through StaticMeshRenderer's cached meshes
 * under one owner id, keyed by chunk and render type; every entry point returns false when it
 * declines, so the caller can fall back to drawing normally. A pose qualifies only if it is affine
 * and its three basis columns are orthogonal, equal in length and aligned with the matching
 * normal-matrix columns. For panel and thermal draws the pose is split in two: a suffix multiplied
 * onto RenderSystem's model-view stack, and a mesh pose built from the inverse-transpose of the
 * normal matrix. Their product rebuilds the original pose, and the stack is popped and reapplied
 * in a finally block. Thermal geometry goes into a batch when openThermalBatch returned one, and
 * otherwise through the same single-draw cache.
 */
package org.zenmerio.rvp.client.compat.acceleratedrendering;

import com.github.mcmodderanchor.simplebedrockmodel.v2.client.mesh.MeshDrawResult;
import com.github.mcmodderanchor.simplebedrockmodel.v2.client.mesh.StaticMeshBufferSource;
import com.github.mcmodderanchor.simplebedrockmodel.v2.client.mesh.StaticMeshRenderer;
import com.github.mcmodderanchor.simplebedrockmodel.v2.client.mesh.capture.MeshGeometryProvider;
import com.github.mcmodderanchor.simplebedrockmodel.v2.client.mesh.debug.MeshRenderDebug;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedGeometryChunk;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedVertexData;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.zenmerio.rvp.client.light.RVP_LightingCompatibility;
import org.zenmerio.rvp.client.shader.RVP_EodasRenderer;
import org.zenmerio.rvp.config.RVP_ClientConfig;
import org.zenmerio.vehicle.client.shader.ThermalHandler;

public final class RVP_SharedOpaqueMesh {
    /**
     * One owner id shared by the enable check, batch opening and cached draws, so all meshes built
     * here are grouped under it.
     */
    private static final ResourceLocation OWNER = new ResourceLocation("ywzj_rvp", "opaque_vehicle_mesh");
    /**
     * Used as an absolute tolerance on the bottom matrix row and, scaled by the largest squared
     * column length, as a relative tolerance on scale and orthogonality.
     */
    private static final float TRANSFORM_EPSILON = 0.0001F;

    /**
     * Cache key: record equality over both fields, so one chunk drawn with two render types caches
     * two meshes.
     */
    private record GeometryKey(BakedGeometryChunk chunk, RenderType material) {
    }

    private RVP_SharedOpaqueMesh() {
    }
    static boolean tryDraw(BakedGeometryChunk chunk, RenderType material, Matrix4fc transform,
                                    Matrix3fc normal, int light, int overlay, int color, int minVertices) {
        // Only color -1 is accepted because writeGeometry bakes white into the cached vertices;
        // quad chunks and chunks below minVertices are also left to the caller.
        if (RVP_EodasRenderer.submittingOwnship() || !isEnabled() || color != -1 ||
                chunk.hasQuads() || !chunk.hasVertices() || chunk.vertices().vertexCount() < minVertices ||
                !supportsTransform(transform, normal)) {
            return false;
        }
        // A fresh stack carries the caller's pose and normal matrices in its top entry into the
        // cached draw.
        PoseStack poseStack = new PoseStack();
        poseStack.m_85850_().m_252922_().set(transform);
        poseStack.m_85850_().m_252943_().set(normal);
        // The result is owned only when the static renderer took responsibility for the draw;
        // otherwise false sends the caller to its normal path.
        return drawCached(chunk, material, poseStack, light, overlay).owned();
    }

    public static boolean isEnabled() {
        // Disabled while shaders or the thermal handler are active, so those modes keep their own
        // rendering.
        return RVP_ClientConfig.isSharedOpaqueMeshEnabled() &&
                !RVP_LightingCompatibility.shadersActive() && !ThermalHandler.isActive();
    }

    public static boolean tryDrawPanel(BakedGeometryChunk chunk, RenderType material, PoseStack poseStack,
                                       int light, int overlay, int minVertices) {
        if (!isEnabled() || chunk.hasQuads() || !chunk.hasVertices() ||
                chunk.vertices().vertexCount() < minVertices) {
            return false;
        }
        // A null result means the pose or normal matrix failed supportsTransform, and nothing has
        // been pushed yet.
        PanelTransform transform = panelTransform(poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_());
        if (transform == null) {
            return false;
        }
        // The push here must be matched by the pop in finally, even if drawing throws; otherwise
        // the global model-view stack keeps the suffix.
        PoseStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.m_85836_();
        try {
            modelViewStack.m_85850_().m_252922_().mul(transform.viewSuffix());
            RenderSystem.applyModelViewMatrix();
            // Passes the original normal matrix with the split mesh pose; tryDraw then checks this
            // pair again.
            return tryDraw(chunk, material, transform.meshPose(), poseStack.m_85850_().m_252943_(),
                    light, overlay, -1, minVertices);
        } finally {
            // Reapplying after the pop restores the model-view matrix uniform for later draws.
            modelViewStack.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    public static boolean canDrawThermal() {
        // Unlike isEnabled, this ignores the thermal handler and also asks whether the static
        // renderer has this owner enabled.
        return RVP_ClientConfig.isSharedOpaqueMeshEnabled() &&
                !RVP_LightingCompatibility.shadersActive() && StaticMeshRenderer.isOwnerEnabled(OWNER);
    }

    public static StaticMeshBufferSource openThermalBatch() {
        // When MeshRenderDebug.attributes is set, no batch is opened and submitThermal falls back
        // to per-chunk cached draws.
        return MeshRenderDebug.attributes == null
                ? StaticMeshRenderer.openBatch(OWNER, StaticMeshRenderer.BatchOrder.MATERIAL)
                : null;
    }

    public static boolean submitThermal(StaticMeshBufferSource batch, BakedGeometryChunk chunk,
                                        RenderType material, PoseStack poseStack, int light) {
        // No minVertices threshold applies here, unlike the other two entry points.
        if (chunk.hasQuads() || !chunk.hasVertices()) {
            return false;
        }
        PanelTransform transform = panelTransform(poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_());
        if (transform == null) {
            return false;
        }
        // Only the pose matrix is copied; the new stack's normal matrix keeps its initial value.
        PoseStack meshPose = new PoseStack();
        meshPose.m_85850_().m_252922_().set(transform.meshPose());
        PoseStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.m_85836_();
        try {
            modelViewStack.m_85850_().m_252922_().mul(transform.viewSuffix());
            RenderSystem.applyModelViewMatrix();
            // Batched submission reports success when the batch holds a mesh for the key; the
            // direct path counts only an actual DRAWN result.
            if (batch != null) {
                return batch.submit(new GeometryKey(chunk, material), geometry(chunk, material), meshPose, light,
                        OverlayTexture.f_118083_).hasMesh();
            }
            return drawCached(chunk, material, meshPose, light, OverlayTexture.f_118083_)
                    == MeshDrawResult.DRAWN;
        } finally {
            modelViewStack.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    private static MeshDrawResult drawCached(BakedGeometryChunk chunk, RenderType material,
                                             PoseStack poseStack, int light, int overlay) {
        return StaticMeshRenderer.tryDraw(OWNER, new GeometryKey(chunk, material),
                geometry(chunk, material), poseStack, light, overlay);
    }

    private static MeshGeometryProvider geometry(BakedGeometryChunk chunk, RenderType material) {
        return collector -> {
            // The provider is invoked by the static renderer when it needs to build the mesh,
            // writing the chunk as plain triangles for this material.
            VertexConsumer buffer = collector.buffer(material, VertexFormat.Mode.TRIANGLES);
            writeGeometry(chunk.vertices(), buffer);
            return true;
        };
    }

    record PanelTransform(Matrix4f viewSuffix, Matrix4f meshPose) {
    }

    // Splits the pose into a rotation-only mesh pose and a suffix applied to the model-view matrix.
    static PanelTransform panelTransform(Matrix4fc modelPose, Matrix3fc normalMatrix) {
        // The pose is checked against its own upper 3x3 and the normal matrix against itself, so
        // both must be affine, finite and uniformly scaled orthogonal bases.
        if (!supportsTransform(modelPose, new Matrix3f(modelPose)) ||
                !supportsTransform(new Matrix4f().set(normalMatrix), normalMatrix)) {
            return null;
        }
        // Example: for pose T·2R with normal matrix R, the mesh pose is R's inverse-transpose,
        // which is R itself.
        Matrix4f meshPose = new Matrix4f().set(new Matrix3f(normalMatrix).invert().transpose());
        // Pose times transposed normal gives the suffix; for T·2R with normal R this is T·2R·Rᵀ =
        // T·2I, so suffix times mesh pose equals the original pose.
        Matrix4f viewSuffix = new Matrix4f(modelPose)
                .mul(new Matrix4f().set(new Matrix3f(normalMatrix).transpose()));
        return new PanelTransform(viewSuffix, meshPose);
    }

    static void writeGeometry(BakedVertexData vertices, VertexConsumer buffer) {
        float[] positions = vertices.positions();
        float[] normals = vertices.normals();
        float[] uvs = vertices.uvs();
        // Arrays must hold at least vertexCount·3 positions and normals and vertexCount·2 uvs;
        // vertex 2, for example, reads positions and normals 6 to 8 and uvs 4 to 5.
        for (int vertex = 0; vertex < vertices.vertexCount(); vertex++) {
            int position = vertex * 3;
            int uv = vertex * 2;
            // Writes white color, the fixed OverlayTexture constant and packed light 0 into every
            // vertex, so the cached mesh does not depend on per-draw tint or light.
            buffer.m_5954_(positions[position], positions[position + 1], positions[position + 2],
                            1f, 1f, 1f, 1f, uvs[uv], uvs[uv + 1], OverlayTexture.f_118083_,
                            0, normals[position], normals[position + 1], normals[position + 2]);
        }
    }

    static boolean supportsTransform(Matrix4fc modelPose, Matrix3fc normalMatrix) {
        // JOML's m03, m13 and m23 are the bottom-row entries, so this rejects projective matrices;
        // translation in m30 to m32 is allowed.
        if (!modelPose.isFinite() || !normalMatrix.isFinite() ||
                Math.abs(modelPose.m03()) > TRANSFORM_EPSILON ||
                Math.abs(modelPose.m13()) > TRANSFORM_EPSILON ||
                Math.abs(modelPose.m23()) > TRANSFORM_EPSILON ||
                Math.abs(modelPose.m33() - 1f) > TRANSFORM_EPSILON) {
            return false;
        }
        float xx = lengthSquared(modelPose.m00(), modelPose.m01(), modelPose.m02());
        float yy = lengthSquared(modelPose.m10(), modelPose.m11(), modelPose.m12());
        float zz = lengthSquared(modelPose.m20(), modelPose.m21(), modelPose.m22());
        // Squared lengths of the three basis columns; the largest one sets the scale for the
        // relative tolerance.
        float scaleSquared = Math.max(xx, Math.max(yy, zz));
        // Rejects near-zero or overflowing bases, which could not give a usable scale or inverse.
        if (!Float.isFinite(scaleSquared) || scaleSquared < 1.0E-10F) {
            return false;
        }
        // Example: squared lengths 4, 4 and 4.0002 give a tolerance of about 0.0004, and the
        // 0.0002 difference passes.
        float scaleEpsilon = scaleSquared * TRANSFORM_EPSILON;
        return Math.abs(xx - yy) <= scaleEpsilon &&
                Math.abs(xx - zz) <= scaleEpsilon &&
                Math.abs(dot(modelPose.m00(), modelPose.m01(), modelPose.m02(),
                        modelPose.m10(), modelPose.m11(), modelPose.m12())) <= scaleEpsilon &&
                Math.abs(dot(modelPose.m00(), modelPose.m01(), modelPose.m02(),
                        modelPose.m20(), modelPose.m21(), modelPose.m22())) <= scaleEpsilon &&
                Math.abs(dot(modelPose.m10(), modelPose.m11(), modelPose.m12(),
                        modelPose.m20(), modelPose.m21(), modelPose.m22())) <= scaleEpsilon &&
                sameDirection(modelPose.m00(), modelPose.m01(), modelPose.m02(),
                        normalMatrix.m00(), normalMatrix.m01(), normalMatrix.m02()) &&
                sameDirection(modelPose.m10(), modelPose.m11(), modelPose.m12(),
                        normalMatrix.m10(), normalMatrix.m11(), normalMatrix.m12()) &&
                sameDirection(modelPose.m20(), modelPose.m21(), modelPose.m22(),
                        normalMatrix.m20(), normalMatrix.m21(), normalMatrix.m22());
    }

    private static float lengthSquared(float x, float y, float z) {
        return x * x + y * y + z * z;
    }

    private static float dot(float ax, float ay, float az, float bx, float by, float bz) {
        return ax * bx + ay * by + az * bz;
    }

    private static boolean sameDirection(float modelX, float modelY, float modelZ,
                                         float normalX, float normalY, float normalZ) {
        // Computed in double so that multiplying the two squared lengths cannot overflow float.
        double lengthSquared = (double) lengthSquared(modelX, modelY, modelZ) *
                lengthSquared(normalX, normalY, normalZ);
        // Requires a cosine above 0.9999, within about 0.8 degrees; zero-length vectors fail the
        // 1.0E-20 guard instead of dividing by zero.
        return lengthSquared > 1.0E-20D && Double.isFinite(lengthSquared) &&
                dot(modelX, modelY, modelZ, normalX, normalY, normalZ) /
                        Math.sqrt(lengthSquared) > 0.9999F;
    }
}
