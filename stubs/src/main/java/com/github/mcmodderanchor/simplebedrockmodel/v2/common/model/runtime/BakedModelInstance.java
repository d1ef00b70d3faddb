// Stand-in for SimpleBedrockModel's BakedModelInstance: one bone state per baked bone; drawing does nothing.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBoneDefinition;
import com.maydaymemory.mae.basic.DummyPose;
import com.maydaymemory.mae.basic.Pose;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

public class BakedModelInstance {
    private final BakedBedrockModel baseModel;
    private final BoneState[] bones;
    private Pose pose = DummyPose.INSTANCE;

    public BakedModelInstance(BakedBedrockModel baseModel) {
        this.baseModel = baseModel;
        BakedBoneDefinition[] definitions = baseModel.bones();
        this.bones = new BoneState[definitions.length];
        for (int i = 0; i < definitions.length; i++) {
            bones[i] = new BoneState(definitions[i].definition());
        }
    }

    public BakedBedrockModel baseModel() {
        return baseModel;
    }

    /** Null when the index is out of range. */
    public BoneState getBone(int index) {
        return index >= 0 && index < bones.length ? bones[index] : null;
    }

    public int getIndex(String boneName) {
        return baseModel.getIndex(boneName);
    }

    public Pose getBindPose() {
        return DummyPose.INSTANCE;
    }

    /** Holds the pose; the stand-in does not move bones from it. */
    public void applyPose(Pose pose) {
        this.pose = pose;
    }

    /** Model-space transform of the bone: its ancestors' local transforms, root first, then its own. */
    public Matrix4f getGlobalTransform(int index) {
        Matrix4f result = new Matrix4f();
        BoneState bone = getBone(index);
        for (int steps = 0; bone != null && steps <= bones.length; steps++) {
            result.mulLocal(bone.localTransform());
            bone = getBone(bone.parentIndex());
        }
        return result;
    }

    public void renderSingleBone(PoseStack poseStack, int index, MultiBufferSource source, RenderType cubeType,
                                 RenderType meshType, int packedLight, int packedOverlay,
                                 float red, float green, float blue, float alpha, boolean withChildren) {
    }
}
