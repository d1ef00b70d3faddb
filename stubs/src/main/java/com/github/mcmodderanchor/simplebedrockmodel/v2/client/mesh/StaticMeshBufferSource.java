// Stand-in for SimpleBedrockModel's StaticMeshBufferSource: a batch of cached-mesh draws (nothing cached here).
package com.github.mcmodderanchor.simplebedrockmodel.v2.client.mesh;

import com.github.mcmodderanchor.simplebedrockmodel.v2.client.mesh.capture.MeshGeometryProvider;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.resources.ResourceLocation;

public class StaticMeshBufferSource implements AutoCloseable {
    private final ResourceLocation owner;
    private final StaticMeshRenderer.BatchOrder order;

    public StaticMeshBufferSource(ResourceLocation owner, StaticMeshRenderer.BatchOrder order) {
        this.owner = owner;
        this.order = order;
    }

    public MeshDrawResult submit(Object key, MeshGeometryProvider geometry, PoseStack poseStack,
                                 int packedLight, int packedOverlay) {
        return MeshDrawResult.SKIPPED;
    }

    public BatchResult endBatch() {
        return new BatchResult(0);
    }

    @Override
    public void close() {
    }

    /** Result of ending a batch (type name guessed). */
    public record BatchResult(int discardedItems) {
    }
}
