/*
 * Checks, through the shared StandInHost player, that entering a vehicle makes the player its
 * primary passenger in seat 0 and that entering another vehicle takes that seat away, then checks
 * the seat-list rule of RVP_SeatAccessHelper.isSeatAllowed on its own.
 */
package org.zenmerio.rvp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

import standin.StandInHost;

class RVP_SeatAccessTest {
    @Test
    void theDriverHoldsSeatZeroAndSeatListsGateTheOthers() {
        StandInHost host = StandInHost.get();
        AbstractVehicle tank = host.enterVehicle("rvp_test:tank");
        assertTrue(RVP_VehicleSeatAccess.isPrimaryPassenger(host.player(), tank));
        assertEquals(0, RVP_SeatAccessHelper.findSeatIndex(tank, host.player()));
        // Entering a second vehicle must take the player out of the first, so the first one then
        // reports -1 and no longer counts the player as primary passenger.
        AbstractVehicle other = host.enterVehicle("rvp_test:locked_tank");
        assertFalse(RVP_VehicleSeatAccess.isPrimaryPassenger(host.player(), tank), "the player has left it");
        assertEquals(-1, RVP_SeatAccessHelper.findSeatIndex(tank, host.player()));
        assertTrue(RVP_VehicleSeatAccess.isPrimaryPassenger(host.player(), other));
        // A null list allows every seat and an empty list allows none; otherwise an index is
        // allowed only when listed, and -1 is refused even when it is listed.
        assertTrue(RVP_SeatAccessHelper.isSeatAllowed(null, 0));
        assertFalse(RVP_SeatAccessHelper.isSeatAllowed(List.of(), 1));
        assertTrue(RVP_SeatAccessHelper.isSeatAllowed(List.of(2), 2));
        assertFalse(RVP_SeatAccessHelper.isSeatAllowed(List.of(2), 0));
        assertFalse(RVP_SeatAccessHelper.isSeatAllowed(List.of(-1), -1));
    }
}
