/*
 * Checks RVP_FlightTickService's leases on one FixedWingVehicle. acquire returns a Session for
 * each holder: only the first is active, later ones wait as valid but inactive, and an acquire
 * whose check throws yields null. The active session submits an RVP_FlightRequest; the next host
 * tick writes the jet's controlUnit and locks it. Closing that session clears the controls and
 * promotes the queued one. A seated pilot is required, because dismounting it invalidates the
 * sessions and releases the controls. The second test registers a producer under an id and checks
 * that it runs once per server tick.
 */
package org.zenmerio.rvp.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.all.RVP_Entities;
import org.zenmerio.rvp.entity.gunner.GunnerEntity;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;
import standin.StandInHost;
import standin.StandInVehicle;

/** The server autopilot's leases on one aircraft: one holder flies it, others queue, control goes back. */
class RVP_FlightTickServiceTest {
    @Test
    void oneLeaseFliesTheQueueTakesOverAndTheDismountHandsControlBack() {
        StandInHost host = StandInHost.get();
        ServerLevel level = host.server().m_129783_();
        // The jet is built by hand with one seat at index 0, placed at height 150 and added to the
        // level.
        FixedWingVehicle jet = new FixedWingVehicle(StandInVehicle.TYPE, level);
        jet.setVehicleId(new ResourceLocation("rvp_test", "autopilot_jet"));
        jet.seats.add(new AbstractVehicle.Seat());
        jet.seats.get(0).seatIndex = 0;
        jet.m_146884_(new Vec3(6000.0, 150.0, 0.0));
        level.m_7967_(jet);
        GunnerEntity pilot = new GunnerEntity(RVP_Entities.GUNNER.get(), level);
        pilot.setProfileId("rvp_test:idle");
        // The leases depend on this seated pilot; its dismount below ends them.
        assertTrue(host.seatPassenger(jet, pilot, 0));

        RVP_FlightTickService.Session first = RVP_FlightTickService.acquire(jet, UUID.randomUUID(), vehicle -> true);
        RVP_FlightTickService.Session second = RVP_FlightTickService.acquire(jet, UUID.randomUUID(), vehicle -> true);
        assertTrue(first.active() && !second.active() && second.valid());
        // A check that throws counts as a refusal: acquire returns null instead of passing the
        // exception on.
        assertNull(RVP_FlightTickService.acquire(jet, UUID.randomUUID(), vehicle -> {
            throw new IllegalStateException("refused");
        }));
        // Holds course 90 at 120 above ground, using the smoothCruise tuning.
        assertTrue(first.submit(new RVP_FlightRequest("cruise", 1, new RVP_FlightRequest.HoldCourse(90.0),
                RVP_FlightRequest.Altitude.agl(120.0), null, null), RVP_FlightTuning.smoothCruise(), 5));
        host.tick(1);
        // The holder's controls are written; the queued lease only waits.
        assertTrue(first.executionResult().applied());
        // The request sets up and left on the jet's controls, and the lock shows that the service
        // now owns them.
        assertTrue(jet.controlUnit.up && jet.controlUnit.left && RVP_FlightTickService.isControlLocked(jet));
        assertEquals(RVP_FlightTypes.Status.WAITING, second.feedback().status());

        first.close();
        // close clears the controls immediately, without waiting for a tick.
        assertFalse(jet.controlUnit.up, "closing hands control back");
        assertTrue(second.active());
        // The promoted lease writes its controls only on the next tick.
        host.tick(1);
        assertTrue(second.executionResult().applied() && jet.controlUnit.up);

        pilot.m_8127_();
        assertFalse(second.valid());
        // After the dismount the controls are cleared and the service no longer holds the jet.
        assertFalse(jet.controlUnit.up || RVP_FlightTickService.controls(jet));
        jet.m_146870_();
        pilot.m_146870_();
    }

    @Test
    void producersRunEachTickAndAnIdIsTakenOnce() {
        AtomicInteger runs = new AtomicInteger();
        // The producer stays registered in the static service, so registering the same id again
        // throws IllegalArgumentException.
        RVP_FlightTickService.registerProducer("rvp_test:count", server -> runs.incrementAndGet());
        assertThrows(IllegalArgumentException.class, () -> RVP_FlightTickService.registerProducer("rvp_test:count", server -> { }));
        StandInHost.get().tick(2);
        // Two ticks run the producer twice, once per tick.
        assertEquals(2, runs.get());
    }
}
