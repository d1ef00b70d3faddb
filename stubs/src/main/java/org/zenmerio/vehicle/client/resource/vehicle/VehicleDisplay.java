// Stand-in for the vehicle mod's VehicleDisplay (ywzj_vehicle): a vehicle's display with texture and cabin display.
package org.zenmerio.vehicle.client.resource.vehicle;

import net.minecraft.resources.ResourceLocation;

/** P is the vehicle class shown, C its animation context. */
public class VehicleDisplay<P, C> extends BaseDisplay {
    protected ResourceLocation texture;
    protected BaseDisplay cabinDisplay;

    public VehicleDisplay(VehicleDisplayPojo pojo) {
        super(pojo);
        if (pojo != null) this.texture = pojo.texture;
    }

    public ResourceLocation getTexture() { return texture; }
    public BaseDisplay getCabinDisplay() { return cabinDisplay; }
}
