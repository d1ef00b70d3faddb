// Stand-in for SimpleBedrockModel's BakedBedrockModel: holds baked bones and geometry chunks; drawing does nothing.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.BoneIndexProvider;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

public class BakedBedrockModel implements BoneIndexProvider {
    private final BakedBoneDefinition[] bones;
    private final List<BakedGeometryChunk> chunks;

    /** bones[i].index() must be i. */
    public BakedBedrockModel(BakedBoneDefinition[] bones, List<BakedGeometryChunk> chunks) {
        this.bones = bones;
        this.chunks = List.copyOf(chunks);
    }

    public BakedBoneDefinition[] bones() {
        return bones;
    }

    public List<BakedGeometryChunk> chunks() {
        return chunks;
    }

    /** The same chunks as chunks(); callers check hasVertices() themselves. */
    public List<BakedGeometryChunk> meshChunks() {
        return chunks;
    }

    @Override
    public int getIndex(String boneName) {
        for (BakedBoneDefinition bone : bones) {
            if (bone.definition().name().equals(boneName)) return bone.index();
        }
        return -1;
    }

    public BakedModelInstance createInstance() {
        return new BakedModelInstance(this);
    }

    public void renderBoneTree(BakedModelInstance instance, PoseStack poseStack, VertexConsumer consumer,
                               int packedLight, int packedOverlay, float red, float green, float blue, float alpha,
                               boolean skipHidden) {
    }
}
