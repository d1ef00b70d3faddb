// Stand-in for the vehicle mod's FixedWingVehicleDisplayPojo (ywzj_vehicle): aircraft display JSON, filled by Gson.
package org.zenmerio.vehicle.client.resource.vehicle;

import net.minecraft.resources.ResourceLocation;

public class FixedWingVehicleDisplayPojo extends VehicleDisplayPojo {
    public ResourceLocation afterburnerModel;
    public ResourceLocation afterburnerAnimations;
    public ResourceLocation afterburnerTexture;
}
