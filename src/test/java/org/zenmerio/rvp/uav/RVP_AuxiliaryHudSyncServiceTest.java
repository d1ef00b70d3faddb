/*
 * Checks how the server tells a mounted player's client its vehicle's UAV role for the auxiliary
 * HUD. The host enters the server vehicle and boardOnClient mirrors that boarding on a client
 * copy. The host log counts S2CAuxiliaryHudContext packets, and RVP_ClientAuxiliaryHudState holds
 * what the client received, keyed by vehicle UUID.
 */
package org.zenmerio.rvp.uav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.state.RVP_ClientAuxiliaryHudState;
import org.zenmerio.rvp.network.C2SDeployableUavAction;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

import standin.HostLog;
import standin.StandInHost;
import standin.StandInVehicle;

class RVP_AuxiliaryHudSyncServiceTest {
    private static long sent() {
        // The spaces around the name make a line match only when the packet name stands as its own
        // word.
        return HostLog.lines().stream().filter(line -> line.contains(" S2CAuxiliaryHudContext ")).count();
    }

    /** The client's player boards its copy of the vehicle, as the client does. */
    private static void boardOnClient(AbstractVehicle vehicle) {
        Minecraft mc = Minecraft.m_91087_();
        // The copy gets the server vehicle's id and UUID, so client state looked up by UUID finds
        // the same vehicle.
        StandInVehicle copy = StandInVehicle.create(mc.f_91073_, vehicle.getVehicleId());
        copy.m_20084_(vehicle.m_20148_());
        mc.f_91074_.startRiding(copy);
    }

    private static RVP_AuxiliaryHudSnapshot shown(AbstractVehicle vehicle) {
        // Reads the snapshot for the vehicle's UUID at the client level's current game time.
        return RVP_ClientAuxiliaryHudState.get(vehicle.m_20148_(), Minecraft.m_91087_().f_91073_.m_46467_());
    }

    @Test
    void aMountedPlayerIsToldItsUavRoleOnBoardingAndEveryTenTicks() {
        StandInHost host = StandInHost.get();
        try {
            AbstractVehicle tank = host.enterVehicle("rvp_test:locked_tank");
            boardOnClient(tank);
            HostLog.clear();
            // 21 ticks cover two ten-tick intervals, yet only one packet is sent, because an
            // ordinary vehicle is told its role once per boarding.
            host.tick(21);
            assertEquals(1, sent(), "an ordinary vehicle once per boarding");
            assertEquals(RVP_AuxiliaryHudSnapshot.Role.ORDINARY, shown(tank).role());

            AbstractVehicle carrier = host.enterVehicle("rvp_test:uav_carrier");
            boardOnClient(carrier);
            HostLog.clear();
            // Entering the carrier is a new boarding, so one packet follows on the next tick.
            host.tick(1);
            assertEquals(1, sent());
            RVP_AuxiliaryHudSnapshot parent = shown(carrier);
            assertEquals(RVP_AuxiliaryHudSnapshot.Role.PARENT, parent.role());
            assertTrue(parent.deployAllowed() && !parent.deployed());
            RVP_Network.CHANNEL.sendToServer(new C2SDeployableUavAction(carrier.m_19879_(), C2SDeployableUavAction.Action.DEPLOY));
            // After the deploy, ten ticks bring one periodic resend, which makes the count 2. The
            // new snapshot shows the UAV out, with switching allowed and deploying not.
            host.tick(10);
            assertEquals(2, sent());
            assertTrue(shown(carrier).deployed() && shown(carrier).switchAllowed());
            assertFalse(shown(carrier).deployAllowed());
        } finally {
            // Dismounts the client player so later tests start unmounted.
            Minecraft.m_91087_().f_91074_.m_8127_();
        }
    }
}
