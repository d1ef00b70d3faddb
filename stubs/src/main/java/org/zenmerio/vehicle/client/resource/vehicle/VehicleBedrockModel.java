// Stand-in for the vehicle mod's VehicleBedrockModel (ywzj_vehicle): a vehicle model with its special bones, baked from
// its geometry; draws nothing here.
package org.zenmerio.vehicle.client.resource.vehicle;

import java.util.ArrayList;
import java.util.List;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakerOptions;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BakedModelInstance;
import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime.BoneState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public class VehicleBedrockModel {
    protected final BedrockModelPOJO pojo;
    protected final List<SpecialBoneEffect> specialBoneEffects;
    protected final BakerOptions bakerOptions;
    /** Baked from the geometry by the model library (null for a file with no bones). */
    protected BakedBedrockModel bakedModel;
    private List<BakedSpecialBoneEntry> bakedSpecialBoneEntries = new ArrayList<>();

    public VehicleBedrockModel(BedrockModelPOJO pojo, List<SpecialBoneEffect> specialBoneEffects, BakerOptions bakerOptions) {
        this.pojo = pojo;
        this.specialBoneEffects = specialBoneEffects == null ? List.of() : specialBoneEffects;
        this.bakerOptions = bakerOptions;
        this.bakedModel = BakedBedrockModel.bake(pojo);
    }

    public boolean hasBakedModel() { return bakedModel != null; }
    public BakedBedrockModel getBakedModel() { return bakedModel; }
    public BakedModelInstance getDefaultModelInstance() { return bakedModel == null ? null : bakedModel.createInstance(); }

    public void renderToBuffer(BakedModelInstance instance, PoseStack poseStack, MultiBufferSource source, ResourceLocation texture, int packedLight) { }

    public void renderSpecialBones(BakedModelInstance instance, PoseStack poseStack, MultiBufferSource source, ResourceLocation texture,
                                   int packedLight, int packedOverlay, List<BoneState> invisibleBones, boolean isLocalPlayerVehicle) { }

    public record BakedSpecialBoneEntry(int boneIndex, SpecialBoneEffect effect) { }
}
