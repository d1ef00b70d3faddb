/*
 * Checks RVP_CockpitScreenManager and RVP_CockpitDiag on the client. The first test checks screen
 * sizes and scales read from the blueprints. The drawing test removes vehicles left by earlier
 * tests, spawns three at x offsets of 6, 9 and 40 from f_91074_, ticks once and reads the map
 * screen's content signature. Moving the nearest vehicle away and ticking four times must then
 * change that signature. The last test drives the cockpitdiag and black-box commands and checks
 * the flags they switch.
 */
package org.zenmerio.rvp.client.cockpit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.entity.vehicle.NoneVehicle;
import standin.HostLog;
import standin.StandInHost;

/** The cockpit screens: sized from the blueprints, drawn for the nearest vehicle in range, and their diagnostics. */
class RVP_CockpitScreensTest {
    @Test
    void screensAreSizedFromTheBlueprintsOnClientReload() {
        StandInHost.get();
        // rl gives the resource location that the size and scale getters are keyed on.
        var radar = RVP_CockpitScreenManager.rl(RVP_CockpitScreenManager.ScreenKind.RADAR);
        var map = RVP_CockpitScreenManager.rl(RVP_CockpitScreenManager.ScreenKind.MAP);
        // 300 and 100 bucket to 512 and 256, the larger wins; text scale 12 is held to 8.
        assertEquals(512, RVP_CockpitScreenManager.screenSize(radar));
        assertEquals(8.0F, RVP_CockpitScreenManager.textScale(radar));
        assertTrue(RVP_CockpitScreenManager.isFillUvMode(radar));
        assertEquals(0.5F, RVP_CockpitScreenManager.elementScale(map));
        assertFalse(RVP_CockpitScreenManager.isFillUvMode(map));
        assertEquals(2.0F, RVP_CockpitScreenManager.textScale(map));
    }

    @Test
    void screensDrawTheNearestVehicleWithinTenBlocksOnly() {
        StandInHost host = StandInHost.get();
        Minecraft mc = Minecraft.m_91087_();
        // Vehicles other tests left in the client level are taken away first.
        List<Entity> left = new ArrayList<>();
        // The entities are copied into a list first, so removing them does not change the
        // collection being iterated.
        mc.f_91073_.m_104735_().forEach(left::add);
        left.stream().filter(e -> e instanceof AbstractVehicle).forEach(Entity::m_146870_);
        NoneVehicle near = vehicle(mc, 6);
        // The 9-block vehicle is within ten blocks but farther than the 6-block one; the 40-block
        // vehicle is out of range.
        vehicle(mc, 9);
        vehicle(mc, 40);
        tick(host);
        // The map screen centres on its vehicle: 6 blocks east at 2 blocks a pixel.
        assertEquals("地图 像素偏移=-3,0 瓦片=0", RVP_CockpitDiag.stat("map").contentSig);
        // The vehicle is moved to the absolute point (60, 0, 0), not to an offset, which takes it
        // out of range; the new signature must differ in both offset and tile count.
        near.m_146884_(new Vec3(60, 0, 0));
        for (int i = 0; i < 4; i++) {
            tick(host);
        }
        assertEquals("地图 像素偏移=-5,0 瓦片=2", RVP_CockpitDiag.stat("map").contentSig);
    }

    private static NoneVehicle vehicle(Minecraft mc, double x) {
        NoneVehicle vehicle = new NoneVehicle(EntityType.f_147036_, mc.f_91073_);
        vehicle.m_146884_(mc.f_91074_.m_20182_().m_82520_(x, 0, 0));
        mc.f_91073_.m_7967_(vehicle);
        return vehicle;
    }

    private static void tick(StandInHost host) {
        // The game time of the client level is advanced before each host tick, so every tick also
        // moves that level's time on.
        Minecraft.m_91087_().f_91073_.advanceGameTime();
        host.tick(1);
    }

    @Test
    void diagnosticCommandsSwitchRecordingAndTheBlackBox() {
        StandInHost host = StandInHost.get();
        host.command("/cockpitdiag on");
        assertTrue(RVP_CockpitDiag.isEnabled());
        host.command("/cockpitdiag trace 0");
        assertFalse(RVP_CockpitDiag.isTracing());
        host.command("/cockpitdiag trace 5");
        assertTrue(RVP_CockpitDiag.isTracing());
        host.command("/cockpitdiag off");
        assertFalse(RVP_CockpitDiag.isEnabled());
        // rvpbb and rvpblackbox both drive the black box. After on, the first line logged by
        // status must contain the black box's status text.
        host.command("/rvpbb on");
        HostLog.clear();
        host.command("/rvpblackbox status");
        assertTrue(HostLog.lines().get(0).contains("[黑匣子] 待命中"), HostLog.lines().toString());
        host.command("/rvpbb off");
        // Turning the black box off clears the watch flag in RVP_CockpitDiag.
        assertFalse(RVP_CockpitDiag.isWatch());
    }
}
