/*
 * Draws a baked bedrock model by walking its bone tree. The constructor maps each mesh chunk to
 * the bone it is attached to. render draws the root-attached chunk first, then recurses from each
 * bone with no parent, applying every bone's transform to the pose stack before handing its chunk
 * to the caller's Sink. Visibility and light for each bone come from the model instance's bone
 * state.
 */
package org.zenmerio.rvp.client.resource.vehicle;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBoneDefinition;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedGeometryChunk;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneState;
import com.mojang.blaze3d.vertex.PoseStack;

final class RVP_BakedMeshPass {
    private final BakedBoneDefinition[] bones;
    private final BakedGeometryChunk[] chunks;
    private final BakedGeometryChunk root;

    RVP_BakedMeshPass(BakedBedrockModel model) {
        this.bones = model.bones();
        // There is one slot per bone index, and bones without a chunk stay null. If two chunks
        // attach to the same bone, or several are root-attached, the last one seen is kept.
        this.chunks = new BakedGeometryChunk[bones.length];
        BakedGeometryChunk foundRoot = null;
        for (BakedGeometryChunk chunk : model.meshChunks()) {
            if (chunk.isRootAttached()) {
                foundRoot = chunk;
            } else {
                chunks[chunk.attachBoneIndex()] = chunk;
            }
        }
        this.root = foundRoot;
    }

    void render(BakedModelInstance instance, PoseStack pose, int light, Sink sink) {
        if (root != null) {
            sink.draw(root, pose, light);
        }
        for (BakedBoneDefinition bone : bones) {
            if (bone.parentIndex() < 0) {
                renderBone(instance, bone.index(), pose, light, sink);
            }
        }
    }

    private void renderBone(BakedModelInstance instance,
                            int index,
                            PoseStack pose,
                            int light,
                            Sink sink) {
        BakedBoneDefinition definition = bones[index];
        // A subtree that holds no vertices, or whose bone state is missing or hidden, is skipped
        // whole together with all its children.
        if (!definition.hasVerticesInTree()) return;
        BoneState bone = instance.getBone(index);
        if (bone == null || !bone.visible) return;

        // An illuminated bone uses the fixed light 0x00F000F0 instead of the passed light, and it
        // passes that value on to its children, so a lit parent lights its whole subtree.
        int boneLight = bone.illuminated ? 0x00F000F0 : light;
        pose.m_85836_();
        try {
            bone.translateAndRotateAndScale(pose);
            if (chunks[index] != null) {
                sink.draw(chunks[index], pose, boneLight);
            }
            for (int child : definition.children()) {
                renderBone(instance, child, pose, boneLight, sink);
            }
        } finally {
            // This runs in finally, so the bone's transform is undone even if drawing throws, and
            // it does not leak into sibling bones.
            pose.m_85849_();
        }
    }

    @FunctionalInterface
    interface Sink {
        void draw(BakedGeometryChunk chunk, PoseStack pose, int light);
    }
}
