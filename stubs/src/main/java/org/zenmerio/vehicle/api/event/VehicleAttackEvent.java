// Stand-in for the vehicle mod's VehicleAttackEvent (ywzj_vehicle): posted when a vehicle is attacked.
package org.zenmerio.vehicle.api.event;

import net.minecraftforge.eventbus.api.Event;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class VehicleAttackEvent extends Event {
    private final AbstractVehicle vehicle;

    public VehicleAttackEvent(AbstractVehicle vehicle) {
        this.vehicle = vehicle;
    }

    public AbstractVehicle getVehicle() { return vehicle; }
}
