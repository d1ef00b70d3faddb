// Stand-in for the vehicle mod's VehicleDisplayPojo (ywzj_vehicle): vehicle display JSON, filled by Gson.
package org.zenmerio.vehicle.client.resource.vehicle;

import net.minecraft.resources.ResourceLocation;

public class VehicleDisplayPojo extends BaseDisplayPojo {
    public ResourceLocation slotTexture;
    public ResourceLocation animationController;
    public ResourceLocation cabinModel;
    public ResourceLocation cabinTexture;
}
