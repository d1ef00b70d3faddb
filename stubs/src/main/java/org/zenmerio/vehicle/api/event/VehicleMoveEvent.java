// Stand-in for the vehicle mod's VehicleMoveEvent (ywzj_vehicle): posted when a vehicle has moved.
package org.zenmerio.vehicle.api.event;

import net.minecraftforge.eventbus.api.Event;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class VehicleMoveEvent extends Event {
    private final AbstractVehicle vehicle;

    public VehicleMoveEvent(AbstractVehicle vehicle) {
        this.vehicle = vehicle;
    }

    public AbstractVehicle getVehicle() { return vehicle; }
}
