// Stand-in for SimpleBedrockModel's BakedGeometryChunk: baked quads and triangle vertices hung on one bone.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

import java.util.List;

/** attachBoneIndex below 0 means the chunk hangs on the model root; null data becomes empty. */
public record BakedGeometryChunk(int attachBoneIndex, List<String> sourceBones,
                                 BakedVertexData quads, BakedVertexData vertices) {
    public BakedGeometryChunk {
        sourceBones = sourceBones == null ? List.of() : List.copyOf(sourceBones);
        quads = quads == null ? BakedVertexData.EMPTY : quads;
        vertices = vertices == null ? BakedVertexData.EMPTY : vertices;
    }

    public boolean isRootAttached() {
        return attachBoneIndex < 0;
    }

    public boolean hasVertices() {
        return vertices.vertexCount() > 0;
    }

    public boolean hasQuads() {
        return quads.vertexCount() > 0;
    }
}
