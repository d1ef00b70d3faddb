// Stand-in for the vehicle mod's VehicleDisplay (ywzj_vehicle): a vehicle's display with texture, model and cabin display.
package org.zenmerio.vehicle.client.resource.vehicle;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;

import net.minecraft.resources.ResourceLocation;

/** P is the vehicle class shown, C its animation context. */
public class VehicleDisplay<P, C> extends BaseDisplay {
    protected ResourceLocation texture;
    protected BaseDisplay cabinDisplay;

    public VehicleDisplay(VehicleDisplayPojo pojo) {
        super(pojo);
        if (pojo != null) this.texture = pojo.texture;
    }

    /** Host side, as the vehicle mod loads a display: its id, and its model built from the geometry file it names. */
    public VehicleDisplay(ResourceLocation id, VehicleDisplayPojo pojo, BedrockModelPOJO model) {
        this(pojo);
        this.displayId = id;
        if (model != null) this.model = new VehicleBedrockModel(model, pojo.specialBoneEffects, null);
    }

    public ResourceLocation getTexture() { return texture; }
    public BaseDisplay getCabinDisplay() { return cabinDisplay; }
}
