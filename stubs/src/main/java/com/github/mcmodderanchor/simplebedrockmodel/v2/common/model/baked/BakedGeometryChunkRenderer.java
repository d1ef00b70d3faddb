// Stand-in for SimpleBedrockModel's BakedGeometryChunkRenderer: draws a chunk (does nothing here).
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class BakedGeometryChunkRenderer {
    public static final BakedGeometryChunkRenderer INSTANCE = new BakedGeometryChunkRenderer();

    private BakedGeometryChunkRenderer() {
    }

    public void renderVertexChunk(BakedGeometryChunk chunk, PoseStack poseStack, VertexConsumer consumer,
                                  int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
    }
}
