// Stand-in for SimpleBedrockModel's BoneState: a bone's live pose and flags, as set by callers.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

public class BoneState {
    private final BoneDefinition definition;
    public boolean visible = true;
    public boolean illuminated;
    /** Pose: offset from the pivot, rotation in radians (applied Z, Y, X), scale. */
    public float positionX, positionY, positionZ;
    public float rotationX, rotationY, rotationZ;
    public float scaleX = 1.0F, scaleY = 1.0F, scaleZ = 1.0F;

    public BoneState(BoneDefinition definition) {
        this.definition = definition;
    }

    public BoneDefinition definition() {
        return definition;
    }

    public int parentIndex() {
        return definition.parentIndex();
    }

    /** Applies this bone's local transform (see localTransform) to the stack's top pose. */
    public void translateAndRotateAndScale(PoseStack poseStack) {
        poseStack.m_252880_(definition.pivotX() + positionX, definition.pivotY() + positionY,
                definition.pivotZ() + positionZ);
        poseStack.m_252781_(new org.joml.Quaternionf().rotationZYX(rotationZ, rotationY, rotationX));
        poseStack.m_85841_(scaleX, scaleY, scaleZ);
        poseStack.m_252880_(-definition.pivotX(), -definition.pivotY(), -definition.pivotZ());
    }

    /** translate(pivot + position) * rotateZYX(rotation) * scale * translate(-pivot). */
    Matrix4f localTransform() {
        return new Matrix4f()
                .translate(definition.pivotX() + positionX, definition.pivotY() + positionY,
                        definition.pivotZ() + positionZ)
                .rotateZYX(rotationZ, rotationY, rotationX)
                .scale(scaleX, scaleY, scaleZ)
                .translate(-definition.pivotX(), -definition.pivotY(), -definition.pivotZ());
    }
}
