/*
 * Exercises the machine-gun laser rangefinder on the client through the Forge event bus and the
 * host's tick loop. A rangefinder station is built twice: once on the server tank and once on the
 * client's copy of it. A target vehicle is placed ten blocks ahead in both levels, and the seeker
 * key is posted as a raw key event. Requests are counted from HostLog lines, the readout is read
 * back through RVP_LaserRangefinderClient, and the warning is read from the lased target. Every
 * test must leave the vehicle afterwards, because LocalVehiclePlayer.instance and StandInHost are
 * shared by all tests.
 */
package org.zenmerio.rvp.client.firecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.zenmerio.rvp.config.RVP_RearDepressionBlockConfig;
import org.zenmerio.rvp.config.RVP_SightFireDisguiseConfig;
import org.zenmerio.rvp.config.RVP_ThermalImagerType;
import org.zenmerio.rvp.ext.WeaponUnitDataExt;
import org.zenmerio.rvp.sight.RVP_ScopeOrigin;
import org.zenmerio.rvp.weapon.core.RVP_WeaponBase;
import org.zenmerio.rvp.weapon.data.RVP_EnumWeaponKind;
import org.zenmerio.rvp.weapon.data.RVP_WeaponData;
import org.zenmerio.vehicle.all.AllKeys;
import org.zenmerio.vehicle.custom.part.data.WeaponUnitData;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;
import org.zenmerio.vehicle.vehicle.part.WeaponUnit;
import standin.HostLog;
import standin.StandInHost;
import standin.StandInVehicle;

/** The machine-gun laser rangefinder on the client: the seeker key in the scope, the delayed readout, the warning. */
class RVP_LaserRangefinderClientTest {
    /** The station data as the mod's mixin extends it: the rangefinder on. */
    static final class RangefinderData extends WeaponUnitData implements WeaponUnitDataExt {
        /**
         * Only usesLaserRangefinder answers true. The other members return empty, null, zero or
         * default values, so no other fire-control feature joins in.
         */
        public String ywzj_rvp$getFireControlMode() { return ""; }
        public boolean ywzj_rvp$usesLaserRangefinder() { return true; }
        public List<String> ywzj_rvp$getFollowParentOnlyPartUnitIds() { return List.of(); }
        public RVP_SightFireDisguiseConfig ywzj_rvp$getSightFireDisguise() { return null; }
        public RVP_RearDepressionBlockConfig ywzj_rvp$getRearDepressionBlock() { return null; }
        public boolean ywzj_rvp$withNightVision() { return false; }
        public List<RVP_ThermalImagerType> ywzj_rvp$getThermalImagerTypes() { return RVP_ThermalImagerType.DEFAULT_TYPES; }
        public float ywzj_rvp$getFocusLockSnapRadius() { return 0; }
    }

    /** A rangefinder machine-gun station with an operator sight, in the vehicle's first seat. */
    private static WeaponUnit station(AbstractVehicle vehicle) {
        // The unit index is the current part count, so the station is appended after any existing
        // units. opticalSightType is set in an instance initializer of an anonymous subclass, so
        // the operator sight already holds when the constructor returns.
        WeaponUnit station = new WeaponUnit(vehicle.getPartUnits().size(), vehicle, new RangefinderData()) {
            {
                opticalSightType = WeaponUnitData.OpticalSightType.OPERATOR;
            }
        };
        station.rotByAim = true;
        // An empty JSON object parses to the machine-gun defaults. Only the weapon id is then set,
        // so the weapon has a name to register under.
        RVP_WeaponData data = RVP_WeaponData.parse(JsonParser.parseString("{}").getAsJsonObject(), RVP_EnumWeaponKind.MACHINEGUN);
        data.weaponId = new ResourceLocation("rvp_test", "lrf_gun");
        station.weapons.add(new RVP_WeaponBase(vehicle, station, 0, data, "lrf_gun"));
        vehicle.getPartUnits().add(station);
        // Seat 0 is bound to this station. The helper runs once for the server tank and once for
        // the client copy, so each seat 0 points at its own station.
        vehicle.seats.get(0).partUnit = station;
        return station;
    }

    /**
     * The id is applied only when non-null. The client copy passes the server target's value, so
     * the two entities line up as the same vehicle.
     */
    private static StandInVehicle target(Level level, Vec3 at, Integer id) {
        StandInVehicle target = new StandInVehicle(StandInVehicle.TYPE, level);
        if (id != null) {
            target.m_20234_(id);
        }
        target.m_146884_(at);
        level.m_7967_(target);
        return target;
    }

    private static long sent() {
        // Counts log lines naming the request packet, with spaces around the name so longer names
        // containing it don't match. HostLog.clear() before pressing makes the count cover only
        // this press.
        return HostLog.lines().stream().filter(line -> line.contains(" C2SLaserRangefinder ")).count();
    }

    private static void pressSeeker() {
        // Posts a press of the key bound to TOGGLE_SEEKER straight on the Forge bus, as the key
        // handler receives it, without touching the key mapping's held state.
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(AllKeys.TOGGLE_SEEKER.getKey().m_84873_(), 0, GLFW.GLFW_PRESS, 0));
    }

    @AfterEach
    void leave() {
        // Restores the third-person view, leaves the vehicle, then ticks once so the exit is
        // processed before the next test runs.
        LocalVehiclePlayer.instance.viewType = LocalVehiclePlayer.ViewType.THIRD_PERSON;
        StandInHost.get().leaveVehicle();
        StandInHost.get().tick(1);
    }

    @Test
    void theSeekerKeyInTheScopeRangesTheVehicleAheadAfterTenTicksAndWarnsIt() {
        StandInHost host = StandInHost.get();
        AbstractVehicle tank = host.enterVehicle("rvp_test:tank");
        station(tank);
        // The client's own vehicle gets a second station, and readout and hasMeasurement are
        // always asked about this one.
        WeaponUnit client = station(LocalVehiclePlayer.instance.vehicle);
        // The same vehicle 10 blocks straight ahead (+z) of the sight, on the server and on the client.
        Vec3 ahead = RVP_ScopeOrigin.position(client, 1.0F).m_82520_(0, -1, 10);
        StandInVehicle lased = target(tank.m_9236_(), ahead, null);
        StandInVehicle seen = target(Minecraft.m_91087_().f_91073_, ahead, lased.m_19879_());
        // The server takes one request each two ticks of the player.
        host.tick(2);
        HostLog.clear();
        LocalVehiclePlayer.instance.viewType = LocalVehiclePlayer.ViewType.OPERATOR;
        pressSeeker();
        assertEquals(0, sent(), "out of the scope the key does nothing");
        LocalVehiclePlayer.instance.viewType = LocalVehiclePlayer.ViewType.SCOPE;
        // The beams read only loaded chunks: those they cross are held while the key is pressed.
        int cx = Mth.m_14107_(ahead.f_82479_) >> 4;
        int cz = Mth.m_14107_(ahead.f_82481_) >> 4;
        for (Level level : List.of(Minecraft.m_91087_().f_91073_, tank.m_9236_())) {
            level.addChunkTicket(cx, cz - 1);
            level.addChunkTicket(cx, cz);
        }
        // The tickets are held only around the press and removed right after it, so the beam must
        // be cast while the key event itself is handled.
        pressSeeker();
        for (Level level : List.of(Minecraft.m_91087_().f_91073_, tank.m_9236_())) {
            level.removeChunkTicket(cx, cz - 1);
            level.removeChunkTicket(cx, cz);
        }
        // Exactly one request, sent by the press made in the scope; the earlier press in the
        // operator view sent nothing.
        assertEquals(1, sent());
        assertTrue(lased.warningReceiver.targets.containsKey(tank.m_19879_()), "the lased vehicle is warned");
        // Nine ticks after the press the readout still shows dashes. The tenth tick brings the
        // measurement.
        host.tick(9);
        assertEquals("---", RVP_LaserRangefinderClient.readout(client).range());
        host.tick(1);
        assertTrue(RVP_LaserRangefinderClient.hasMeasurement(client));
        assertEquals("9 m", RVP_LaserRangefinderClient.readout(client).range());
        // The right stack draws it, with the elevation the sight applies.
        host.hud();
        assertTrue(HostLog.lines().contains("[hud] ywzj_rvp:rvp_right_info: hud.ywzj_rvp.action.laser_rangefinder 9 m 0.0\u00b0"));
        // Leaving the scope drops the measurement.
        LocalVehiclePlayer.instance.viewType = LocalVehiclePlayer.ViewType.OPERATOR;
        // One tick in the operator view is enough to clear the stored measurement.
        host.tick(1);
        assertEquals("---", RVP_LaserRangefinderClient.readout(client).range());
        // Both copies of the target are removed so they don't stay in the shared levels for later
        // tests.
        lased.m_146870_();
        seen.m_146870_();
    }
}
