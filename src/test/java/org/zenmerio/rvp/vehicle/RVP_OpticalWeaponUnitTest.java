/*
 * Drives an RVP_OpticalWeaponUnit on rvp_test:sight_tank end to end: a request on the client's
 * copy of the sight travels as C2SOpticalSightCommand over RVP_Network.CHANNEL, the server copy
 * turns toward it, and S2COpticalSightState goes back, counted from HostLog lines. It also checks
 * that a replayed sequence, a foreign session or a non-unit direction leaves acceptedSequence
 * unchanged.
 */
package org.zenmerio.rvp.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.network.C2SOpticalSightCommand;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

import standin.HostLog;
import standin.StandInHost;

class RVP_OpticalWeaponUnitTest {
    /**
     * Sends a raw command on the channel outside the client tick, so the server's checks on
     * session, sequence and direction can be hit one at a time.
     */
    private static void command(AbstractVehicle vehicle, RVP_OpticalWeaponUnit sight, UUID session, long sequence, Vec3 direction) {
        RVP_Network.CHANNEL.sendToServer(new C2SOpticalSightCommand(vehicle.m_9236_().m_46472_().m_135782_(),
                vehicle.m_19879_(), vehicle.m_20148_(), sight.getIndex(), session, sequence, direction, null));
    }

    /**
     * Counts log lines naming the state packet; callers clear HostLog first so only the ticks
     * under test are counted.
     */
    private static long states() {
        return HostLog.lines().stream().filter(line -> line.contains("S2COpticalSightState")).count();
    }

    @Test
    void aCommandFromTheClientTurnsTheSightAndItsStateGoesBackWhileItMoves() {
        StandInHost host = StandInHost.get();
        AbstractVehicle tank = host.enterVehicle("rvp_test:sight_tank");
        var sight = (RVP_OpticalWeaponUnit) tank.getPartUnit("sight").orElseThrow();
        // The operator aims the client's copy of the sight; its client tick sends the command.
        var mirror = (RVP_OpticalWeaponUnit) ((AbstractVehicle) Minecraft.m_91087_().f_91073_.m_6815_(tank.m_19879_()))
                .getPartUnits().get(sight.getIndex());
        // 5 degrees down too: the station has no pitch speed, so its pitch is locked and the yaw still follows.
        mirror.request(sight.worldVec(5.0F, 60.0F), null);
        HostLog.clear();
        // Ten ticks at up to 4 degrees a tick give at most 40 degrees of turn, so the yaw is
        // checked to lie between 20 and 60 rather than at 60.
        host.tick(10);
        assertTrue(sight.acceptedSequence() >= 0, "the client's command is taken");
        assertTrue(sight.getYRot() > 20.0F && sight.getYRot() < 60.0F, "turns at most 4 degrees a tick: " + sight.getYRot());
        // At least 5 states over 10 ticks means one every other tick while the sight turns.
        assertTrue(states() >= 5, "a state every other tick while moving: " + states());
        assertEquals(sight.getYRot(), mirror.getYRot(), 8.0F, "the client restores the motion last sent (two ticks at most behind)");
        // A repeated sequence, another session of the same operator, a non-unit direction: all refused.
        UUID session = sight.commandSession();
        long accepted = sight.acceptedSequence();
        // The first command reuses the accepted sequence, the second jumps to accepted + 5 under a
        // new UUID, and the third has length 2; the first two aim at -60 yaw, so taking either
        // would pull the sight away from 60.
        command(tank, sight, session, accepted, sight.worldVec(0.0F, -60.0F));
        command(tank, sight, UUID.randomUUID(), accepted + 5, sight.worldVec(0.0F, -60.0F));
        command(tank, sight, session, accepted + 6, new Vec3(0.0D, 0.0D, 2.0D));
        assertEquals(accepted, sight.acceptedSequence());
        // Twenty more ticks let the sight finish at 60 yaw, while pitch stays 0 because the
        // station's pitch is locked.
        host.tick(20);
        assertEquals(60.0F, sight.getYRot(), 0.5F);
        assertEquals(0.0F, sight.getXRot());
        HostLog.clear();
        host.tick(20);
        // At one state a second, an idle window of 20 ticks can hold two sends only when it spans
        // a send boundary, hence at most 2.
        assertTrue(states() <= 2, "an idle sight is sent once a second: " + states());
    }
}
