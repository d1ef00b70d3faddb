/*
 * Tests RVP_VehicleImpactSparks.publish and publishBlock by counting S2CVehicleImpactSparks
 * packets logged after HostLog.clear(). A round loaded with vehicle_impact_sparks that strikes a
 * vehicle 28 blocks away sends one packet. A non-vehicle target, a round without the flag, and a
 * block hit 600 blocks away, beyond the 512-block range, send none. The test also checks that
 * sanitizeCaliber clamps the loaded 500 mm to MAX_CALIBER.
 */
package org.zenmerio.rvp.weapon.impact;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.entity.projectile.RVP_ProjectileFlightTest;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;

import standin.HostLog;
import standin.StandInHost;
import standin.StandInVehicle;

import static org.zenmerio.rvp.event.RVP_DestroyedVehicleExplosionHandlerTest.packets;
import static org.zenmerio.rvp.event.RVP_DestroyedVehicleExplosionHandlerTest.spawn;

/** Rounds whose effects ask for sparks show them where they strike a vehicle, to players within 512 blocks. */
class RVP_VehicleImpactSparksTest {
    @Test
    void sparksGoOutForVehicleHitsOfSparkingRoundsWithinViewRange() {
        StandInHost host = StandInHost.get();
        ServerLevel level = host.server().m_129783_();
        // The JSON sets both the spark flag and the caliber under effects_data; the plain round's
        // data has neither, which isolates the flag as the condition.
        RVP_WeaponData sparking = RVP_ProjectileFlightTest.load("rvp:test_sparks", """
                {"type": "ywzj_rvp:machinegun", "effects_data": {"vehicle_impact_sparks": true, "caliber": 500}}""");
        RVP_WeaponData plain = RVP_ProjectileFlightTest.load("rvp:test_no_sparks", """
                {"type": "ywzj_rvp:machinegun"}""");
        Vec3 here = host.player().m_20182_();
        // The tank stands 30 blocks along x from the player; the hit point passed below is 2
        // blocks short of it and 1 up.
        StandInVehicle tank = spawn("rvp_test:tank", here.m_82520_(30.0D, 0.0D, 0.0D));
        // The surface normal points back along −x towards the player, opposite to the round's
        // travel direction of +x.
        Vec3 normal = new Vec3(-1.0D, 0.0D, 0.0D);
        Vec3 incoming = new Vec3(2.0D, 0.0D, 0.0D);
        HostLog.clear();
        RVP_VehicleImpactSparks.publish(level, tank, sparking, here.m_82520_(28.0D, 1.0D, 0.0D), normal, incoming);
        assertEquals(1, packets("S2CVehicleImpactSparks"));
        // Not a vehicle, not a sparking round, or too far away: nothing.
        RVP_VehicleImpactSparks.publish(level, host.player(), sparking, here, normal, incoming);
        RVP_VehicleImpactSparks.publish(level, tank, plain, here.m_82520_(28.0D, 1.0D, 0.0D), normal, incoming);
        // 600 blocks is past the 512-block range, so even a sparking round's block hit sends
        // nothing to the player here.
        RVP_VehicleImpactSparks.publishBlock(level, sparking, here.m_82520_(600.0D, 0.0D, 0.0D), normal, incoming);
        assertEquals(1, packets("S2CVehicleImpactSparks"));
        // Calibres are clamped into the packet's range: 500 mm makes the largest sparks.
        assertEquals(RVP_VehicleImpactSparks.MAX_CALIBER, RVP_VehicleImpactSparks.sanitizeCaliber(sparking.getEffectsData().getCaliber()));
        tank.m_146870_();
    }
}
