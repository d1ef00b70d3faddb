// Stand-in for SimpleBedrockModel's BoneDefinition: a bone's name, place in the tree and pivot.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime;

/** parentIndex below 0 means a root bone. */
public record BoneDefinition(String name, int index, int parentIndex, float pivotX, float pivotY, float pivotZ) {
}
