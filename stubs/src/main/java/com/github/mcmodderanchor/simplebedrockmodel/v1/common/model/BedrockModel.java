// Stand-in for SimpleBedrockModel's BedrockModel: the bone tree of a geometry file; drawing does nothing.
package com.github.mcmodderanchor.simplebedrockmodel.v1.common.model;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public class BedrockModel {
    private final Map<String, BedrockBone> boneMap = new LinkedHashMap<>();

    /** Bones of every geometry in the file, linked to their parents by name. */
    public BedrockModel(BedrockModelPOJO pojo) {
        // Pivot and rotation are dropped here, though the library's bones keep them.
        if (pojo == null || pojo.geometries == null) {
            return;
        }
        Map<BedrockBone, String> parents = new LinkedHashMap<>();
        for (BedrockModelPOJO.Geometry geometry : pojo.geometries) {
            if (geometry == null || geometry.bones == null) continue;
            for (BedrockModelPOJO.Bone source : geometry.bones) {
                if (source == null || source.name == null) continue;
                BedrockBone bone = new BedrockBone(source.name);
                if (source.cubes != null) {
                    for (BedrockModelPOJO.Cube cube : source.cubes) {
                        float[] o = cube.origin == null ? new float[3] : cube.origin;
                        float[] s = cube.size == null ? new float[3] : cube.size;
                        bone.cubes.add(new BedrockCube(o[0], o[1], o[2], s[0], s[1], s[2]));
                    }
                }
                boneMap.put(source.name, bone);
                if (source.parent != null) parents.put(bone, source.parent);
            }
        }
        parents.forEach((bone, parentName) -> {
            BedrockBone parent = boneMap.get(parentName);
            if (parent != null && parent != bone) {
                bone.parent = parent;
                parent.getChildren().add(bone);
            }
        });
    }

    public Map<String, BedrockBone> getBoneMap() {
        return boneMap;
    }

    /**
     * Draws nothing in this stub; the library's model renders its cubes into the consumer.
     */
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                               float red, float green, float blue, float alpha) {
    }
}
