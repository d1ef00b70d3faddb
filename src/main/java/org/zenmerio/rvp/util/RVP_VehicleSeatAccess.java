/*
 * True only when the passenger is riding this vehicle and the seat entry with index 0 holds that
 * passenger's entity id.
 */
package org.zenmerio.rvp.util;

import net.minecraft.world.entity.Entity;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public final class RVP_VehicleSeatAccess {
    private RVP_VehicleSeatAccess() {}

    public static boolean isPrimaryPassenger(Entity passenger, AbstractVehicle vehicle) {
        if (passenger == null || vehicle == null || passenger.m_20202_() != vehicle || vehicle.seats == null) {
            return false;
        }
        // Boxed equals gives false for null seat indexes or passenger ids.
        return vehicle.seats.stream().anyMatch(s -> s != null && Integer.valueOf(0).equals(s.seatIndex)
                && Integer.valueOf(passenger.m_19879_()).equals(s.passengerId));
    }
}
