// Stand-in for the vehicle mod's BaseVehicleData (ywzj_vehicle): the parsed description of one vehicle.
package org.zenmerio.vehicle.custom.vehicle;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class BaseVehicleData {
    public ResourceLocation vehicleId;
    public boolean experimental;
    /** The vehicle kind named by the JSON "type" (e.g. ywzj_vehicle:land_vehicle). */
    public String type;

    public ResourceLocation getVehicleId() { return vehicleId; }
    public boolean isExperimental() { return experimental; }

    /** A stand-in vehicle of this id, of the kind its type names, at the given place and rotation; not added
     * to the level. */
    public AbstractVehicle construct(Level level, Vec3 position, float yRot, float xRot) {
        AbstractVehicle vehicle = standin.StandInVehicle.fromData(level, vehicleId);
        if (vehicle != null) {
            vehicle.m_146884_(position);
            vehicle.m_146922_(yRot);
            vehicle.m_146926_(xRot);
        }
        return vehicle;
    }
}
