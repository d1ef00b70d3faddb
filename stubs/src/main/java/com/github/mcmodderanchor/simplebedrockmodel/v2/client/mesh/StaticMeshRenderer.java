// Stand-in for SimpleBedrockModel's StaticMeshRenderer: cached static-mesh drawing (no owner enabled here).
package com.github.mcmodderanchor.simplebedrockmodel.v2.client.mesh;

import com.github.mcmodderanchor.simplebedrockmodel.v2.client.mesh.capture.MeshGeometryProvider;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.resources.ResourceLocation;

public final class StaticMeshRenderer {
    private StaticMeshRenderer() {
    }

    public static boolean isOwnerEnabled(ResourceLocation owner) {
        return false;
    }

    public static StaticMeshBufferSource openBatch(ResourceLocation owner, BatchOrder order) {
        return new StaticMeshBufferSource(owner, order);
    }

    public static MeshDrawResult tryDraw(ResourceLocation owner, Object key, MeshGeometryProvider geometry,
                                         PoseStack poseStack, int packedLight, int packedOverlay) {
        return MeshDrawResult.SKIPPED;
    }

    public enum BatchOrder {
        MATERIAL
    }
}
