// Stand-in for SimpleBedrockModel's BakedBedrockModel: holds baked bones and geometry chunks, baked from a geometry
// file; drawing does nothing.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.BoneIndexProvider;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneDefinition;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BakedBedrockModel implements BoneIndexProvider {
    private final BakedBoneDefinition[] bones;
    private final List<BakedGeometryChunk> chunks;

    /** bones[i].index() must be i. */
    public BakedBedrockModel(BakedBoneDefinition[] bones, List<BakedGeometryChunk> chunks) {
        this.bones = bones;
        this.chunks = List.copyOf(chunks);
    }

    /** Host side, as the library's baker: the bones of every geometry of the file in order (with their parent's
     * index and pivot), and for each bone with cubes a chunk of their faces as quads (four corners a face, each
     * with the face's normal); null for a file with no bones. */
    public static BakedBedrockModel bake(BedrockModelPOJO pojo) {
        List<BedrockModelPOJO.Bone> sources = new ArrayList<>();
        if (pojo != null && pojo.geometries != null) {
            pojo.geometries.stream().filter(g -> g != null && g.bones != null)
                    .forEach(g -> g.bones.stream().filter(b -> b != null && b.name != null).forEach(sources::add));
        }
        if (sources.isEmpty()) return null;
        Map<String, Integer> indices = new HashMap<>();
        for (int i = 0; i < sources.size(); i++) indices.putIfAbsent(sources.get(i).name, i);
        int[] parents = new int[sources.size()];
        boolean[] quadsInTree = new boolean[sources.size()];
        List<BakedGeometryChunk> chunks = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            BedrockModelPOJO.Bone bone = sources.get(i);
            parents[i] = bone.parent == null ? -1 : indices.getOrDefault(bone.parent, -1);
            if (bone.cubes == null || bone.cubes.isEmpty()) continue;
            float[] positions = new float[bone.cubes.size() * 72];
            float[] normals = new float[positions.length];
            int at = 0;
            for (BedrockModelPOJO.Cube cube : bone.cubes) {
                float[] o = cube.origin == null ? new float[3] : cube.origin;
                float[] size = cube.size == null ? new float[3] : cube.size;
                for (int axis = 0; axis < 3; axis++) {
                    for (int side = 0; side < 2; side++) {
                        int b = (axis + 1) % 3;
                        int c = (axis + 2) % 3;
                        for (int corner = 0; corner < 4; corner++) {
                            positions[at + axis] = o[axis] + side * size[axis];
                            positions[at + b] = o[b] + (corner == 1 || corner == 2 ? size[b] : 0.0F);
                            positions[at + c] = o[c] + (corner >= 2 ? size[c] : 0.0F);
                            normals[at + axis] = side == 0 ? -1.0F : 1.0F;
                            at += 3;
                        }
                    }
                }
            }
            chunks.add(new BakedGeometryChunk(i, List.of(bone.name), new BakedVertexData(positions, normals, null), null));
            for (int j = i; j >= 0 && !quadsInTree[j]; j = parents[j]) quadsInTree[j] = true;
        }
        BakedBoneDefinition[] bones = new BakedBoneDefinition[sources.size()];
        for (int i = 0; i < bones.length; i++) {
            int index = i;
            float[] pivot = sources.get(i).pivot == null ? new float[3] : sources.get(i).pivot;
            int[] children = java.util.stream.IntStream.range(0, bones.length).filter(j -> parents[j] == index).toArray();
            bones[i] = new BakedBoneDefinition(new BoneDefinition(sources.get(i).name, i, parents[i], pivot[0], pivot[1], pivot[2]),
                    children, false, quadsInTree[i]);
        }
        return new BakedBedrockModel(bones, chunks);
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

    /**
     * Draws nothing in this stub; the library renders the instance's bone tree into the consumer.
     */
    public void renderBoneTree(BakedModelInstance instance, PoseStack poseStack, VertexConsumer consumer,
                               int packedLight, int packedOverlay, float red, float green, float blue, float alpha,
                               boolean skipHidden) {
    }
}
