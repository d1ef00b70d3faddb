// Stand-in for SimpleBedrockModel's BakedBoneDefinition: a bone of a baked model with its child indices.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneDefinition;

public record BakedBoneDefinition(BoneDefinition definition, int[] children,
                                  boolean hasVerticesInTree, boolean hasQuadsInTree) {
    public int index() {
        return definition.index();
    }

    public int parentIndex() {
        return definition.parentIndex();
    }
}
