// Stand-in for the vehicle mod's BaseVehicleData (ywzj_vehicle): the parsed description of one vehicle.
package org.zenmerio.vehicle.custom.vehicle;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class BaseVehicleData {
    public ResourceLocation vehicleId;
    public boolean experimental;

    public ResourceLocation getVehicleId() { return vehicleId; }
    public boolean isExperimental() { return experimental; }

    /** Plain: building the vehicle entity is the vehicle mod's game logic; nothing is built. */
    public AbstractVehicle construct(Level level, Vec3 position, float yRot, float xRot) {
        return null;
    }
}
