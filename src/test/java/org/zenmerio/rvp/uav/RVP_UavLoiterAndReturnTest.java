/*
 * Covers two UAV behaviours driven by server ticks. In the first, a loiter toggle sent over the
 * mod channel locks a fixed-wing aircraft's controls, and each tick steers it toward an orbit
 * around its start point. In the second, the operator of a destroyed native UAV returns to the
 * FakePlayer that carries his name. Both tests use the host's one player and its overworld.
 */
package org.zenmerio.rvp.uav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.network.C2SDeployableUavAction;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.vehicle.entity.misc.FakePlayer;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.FixedWingVehicle;

import standin.HostLog;
import standin.StandInHost;
import standin.StandInVehicle;

class RVP_UavLoiterAndReturnTest {
    private static void toggleLoiter(AbstractVehicle vehicle) {
        // The same action turns loitering on and off, so the test sends it twice.
        RVP_Network.CHANNEL.sendToServer(new C2SDeployableUavAction(vehicle.m_19879_(), C2SDeployableUavAction.Action.TOGGLE_LOITER));
    }

    @Test
    void aLoiteringAircraftCirclesItsStartPointUntilToggledOff() {
        StandInHost host = StandInHost.get();
        ServerLevel level = host.server().m_129783_();
        FixedWingVehicle uav = new FixedWingVehicle(StandInVehicle.TYPE, level);
        // The vehicle id is set before initData, on a fixed-wing built directly on the
        // StandInVehicle type.
        uav.setVehicleId(new ResourceLocation("rvp_test", "loiter_uav"));
        uav.initData();
        // The toggle is sent while the aircraft is at (0.5, 90, 0.5), which makes that the centre
        // it circles.
        uav.m_146884_(new Vec3(0.5, 90, 0.5));
        level.m_7967_(uav);
        host.player().startRiding(uav);
        HostLog.clear();
        toggleLoiter(uav);
        // Turning loitering on locks the aircraft's controls and sends S2CUavLoiterState to the
        // client.
        assertTrue(RVP_UavLoiterManager.isControlLocked(uav.m_20148_()));
        assertTrue(HostLog.lines().stream().anyMatch(line -> line.contains("S2CUavLoiterState")));
        // East of the orbit (radius 80) it heads along it, bent toward the centre: south-west.
        uav.m_146884_(new Vec3(200.5, 90, 0.5));
        host.tick(1);
        // From 200 blocks east of a radius-80 orbit, one tick sets the held yaw to 45.
        assertEquals(45.0F, uav.controlUnit.yRot, 0.01F);
        // The orbit altitude is the motion-blocking height at the centre plus 40. Whether it lies
        // above or below 90 decides between a climb (negative xRot) and a dive.
        double altitude = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0) + 40;
        assertTrue(altitude > 90 ? uav.controlUnit.xRot < 0 : uav.controlUnit.xRot > 0, "climbs or dives to the orbit");
        host.tick(1);
        // The second tick turns the nose from 0 toward 45 by the 3-degree turn rate, and pitch
        // moves 3 degrees the same way.
        assertEquals(3.0F, uav.m_146908_(), 1.0E-4F, "the nose turns toward the held yaw at its turn rate");
        assertEquals(altitude > 90 ? -3.0F : 3.0F, uav.m_146909_(), 1.0E-4F);
        toggleLoiter(uav);
        // Turning it off unlocks control and releases forward thrust.
        assertFalse(RVP_UavLoiterManager.isControlLocked(uav.m_20148_()));
        assertFalse(uav.controlUnit.forward);
        host.player().m_8127_();
        uav.m_146870_();
    }

    @Test
    void theOperatorOfADestroyedNativeUavGoesBackToHisStandInOutsideTheBlast() {
        StandInHost host = StandInHost.get();
        ServerLevel level = host.server().m_129783_();
        AbstractVehicle uav = host.enterVehicle("rvp_test:locked_tank");
        // Setting the uav flag on the entered vehicle makes the player a native UAV's operator.
        uav.uav = true;
        FakePlayer dummy = new FakePlayer(EntityType.f_147036_, level);
        // The FakePlayer is tied to the player only by the name set in its data. It waits 20
        // blocks east of the UAV.
        dummy.m_20088_().m_135381_(FakePlayer.NAME, host.player().m_7755_().getString());
        dummy.m_146884_(uav.m_20182_().m_82520_(20, 0, 0));
        level.m_7967_(dummy);
        uav.setDestroyed();
        host.tick(1);
        // One tick after destruction the player is unmounted and placed exactly where the
        // FakePlayer stood.
        assertNull(host.player().m_20202_());
        assertEquals(0.0, host.player().m_20182_().m_82554_(uav.m_20182_().m_82520_(20, 0, 0)), 1.0E-6);
        assertFalse(dummy.m_6084_(), "the stand-in is gone once its operator is back");
    }
}
