// Stand-in for SimpleBedrockModel's BakedVertexData: flat vertex arrays (3 floats per position and normal, 2 per UV).
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

/** Null arrays become empty ones. */
public record BakedVertexData(float[] positions, float[] normals, float[] uvs) {
    static final BakedVertexData EMPTY = new BakedVertexData(null, null, null);

    public BakedVertexData {
        positions = positions == null ? new float[0] : positions;
        normals = normals == null ? new float[0] : normals;
        uvs = uvs == null ? new float[0] : uvs;
    }

    public int vertexCount() {
        return positions.length / 3;
    }
}
