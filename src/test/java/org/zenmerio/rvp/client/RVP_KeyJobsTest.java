/*
 * Checks which RVP keys act on foot and which need a vehicle seat. RVP_KeysTest.press holds each
 * key for one tick and counts the packet lines that HostLog records. Data packs are reloaded once
 * before the class. After each test, the screen is closed, HITL and HMD state are reset, the seat
 * is left and every vehicle in made is removed, so the tests do not depend on their order. The
 * first test moves from foot to a UAV carrier and then to an IR jet; the second checks that the
 * thermal key toggles only inside a scope on a fire-control tank.
 */
package org.zenmerio.rvp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.screen.RVP_EquipPanelScreen;
import org.zenmerio.rvp.client.screen.RVP_TacticalMapScreen;
import org.zenmerio.rvp.client.screen.RVP_TuningScreen;
import org.zenmerio.rvp.client.state.RVP_ClientHitlState;
import org.zenmerio.rvp.client.state.RVP_ClientHmdState;
import org.zenmerio.rvp.client.state.RVP_EnumVideoMode;
import org.zenmerio.rvp.guidance.RVP_EnumHitlControlMode;
import org.zenmerio.rvp.uav.RVP_DeployableUavService;
import org.zenmerio.vehicle.all.AllKeys;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

import standin.StandInHost;

/** The panel, UAV, vision and HMD keys: each acts from a seat and does nothing on foot, but the tuning panel opens anywhere. */
class RVP_KeyJobsTest {
    /**
     * These are the keys that must do nothing on foot; OPEN_TUNING is left out because it opens
     * its screen anywhere.
     */
    private static final List<KeyMapping> KEYS = List.of(RVP_Keys.OPEN_EQUIP_PANEL, RVP_Keys.OPEN_GPS_PANEL,
            RVP_Keys.DEPLOY_DEPLOYABLE_UAV, RVP_Keys.SWITCH_DEPLOYABLE_UAV, RVP_Keys.TOGGLE_UAV_LOITER, RVP_Keys.HMD_TOGGLE,
            AllKeys.TOGGLE_THERMAL_IMAGING);

    /** The vehicles a test made, removed after it so later tests meet none of them. */
    private final List<Entity> made = new ArrayList<>();

    @BeforeAll
    static void weapons() {
        // Tests that sync a weapon list replace the loaded weapons; the data packs bring them back.
        StandInHost.get().reloadDataPacks();
    }

    @AfterEach
    void leave() {
        // The screen is closed first, so a screen left open by a failed assertion does not leak
        // into the next test.
        Minecraft.m_91087_().m_91152_(null);
        RVP_ClientHitlState.clear();
        RVP_ClientHmdState.getInstance().reset();
        StandInHost.get().leaveVehicle();
        made.forEach(Entity::m_146870_);
    }

    /** Presses the key; returns the screen it opened (closed again) or null. */
    private static Object open(KeyMapping key) {
        // The packet filter is only there to drive the key, and its count is ignored. The screen
        // is read before it is closed, so the next press starts with no screen open.
        RVP_KeysTest.press(key, "-");
        Object screen = Minecraft.m_91087_().f_91080_;
        Minecraft.m_91087_().m_91152_(null);
        return screen;
    }

    @Test
    void panelUavVisionAndHmdKeysActFromASeatOnly() {
        StandInHost host = StandInHost.get();
        host.leaveVehicle();
        // A HITL session is begun on foot so the vision key has a camera to cycle, yet the video
        // mode must stay the same there.
        RVP_ClientHitlState.begin(4243, RVP_EnumHitlControlMode.VIEW);
        RVP_EnumVideoMode video = RVP_ClientHitlState.getVideoMode();
        for (KeyMapping key : KEYS) {
            // Each key must send no C2SDeployableUavAction line and leave no screen open; the
            // key's display name labels any failure.
            assertEquals(0, RVP_KeysTest.press(key, "C2SDeployableUavAction"), key.m_90863_().getString());
            assertNull(Minecraft.m_91087_().f_91080_, key.m_90863_().getString());
        }
        assertEquals(video, RVP_ClientHitlState.getVideoMode(), "on foot");
        assertInstanceOf(RVP_TuningScreen.class, open(RVP_Keys.OPEN_TUNING), "on foot too");

        // The carrier is added to made so that leave() removes it after the test.
        made.add(host.enterVehicle("rvp_test:uav_carrier"));
        // cycleVideo begins a fresh session before pressing, so a changed mode can only come from
        // the key.
        assertNotEquals(video, cycleVideo(), "the vision key cycles the HITL camera's video mode");
        RVP_ClientHitlState.clear();
        assertInstanceOf(RVP_TuningScreen.class, open(RVP_Keys.OPEN_TUNING));
        assertInstanceOf(RVP_EquipPanelScreen.class, open(RVP_Keys.OPEN_EQUIP_PANEL));
        assertInstanceOf(RVP_TacticalMapScreen.class, open(RVP_Keys.OPEN_GPS_PANEL));
        // The entity returned by m_20202_ for the player is the carrier. The deploy press must
        // send exactly one packet and link a UAV to that carrier.
        AbstractVehicle carrier = (AbstractVehicle) host.player().m_20202_();
        assertEquals(1, RVP_KeysTest.press(RVP_Keys.DEPLOY_DEPLOYABLE_UAV, "C2SDeployableUavAction"));
        // orElseThrow fails the test if no UAV was linked; the UAV goes into made so it is removed
        // as well.
        AbstractVehicle uav = RVP_DeployableUavService.getLinkedChild(carrier).orElseThrow();
        made.add(uav);
        assertEquals(1, RVP_KeysTest.press(RVP_Keys.TOGGLE_UAV_LOITER, "C2SDeployableUavAction"));
        assertEquals(1, RVP_KeysTest.press(RVP_Keys.SWITCH_DEPLOYABLE_UAV, "C2SDeployableUavAction"));
        // assertSame checks identity, so the player must now ride the very UAV linked above.
        assertSame(uav, host.player().m_20202_(), "the switch key takes over the UAV");

        made.add(host.enterVehicle("rvp_test:ir_jet"));
        // The packet counts are ignored here; only the HMD state after each press matters. The
        // first press gives EO, and the second gives neither EO nor radar.
        RVP_KeysTest.press(RVP_Keys.HMD_TOGGLE, "-");
        assertTrue(RVP_ClientHmdState.getInstance().isEoHmd(), "an IR-HMD missile turns the HMD to EO");
        RVP_KeysTest.press(RVP_Keys.HMD_TOGGLE, "-");
        assertFalse(RVP_ClientHmdState.getInstance().isEoHmd() || RVP_ClientHmdState.getInstance().isRadarHmd(), "no radar: off again");
    }

    @Test
    void theThermalKeySwitchesAScopedThermalImagerOnly() {
        StandInHost host = StandInHost.get();
        LocalVehiclePlayer local = LocalVehiclePlayer.instance;
        // The key's name string from m_90860_ is pressed through the host directly, not through
        // RVP_KeysTest.press.
        String thermal = AllKeys.TOGGLE_THERMAL_IMAGING.m_90860_();
        host.pressKey(thermal);
        assertFalse(local.thermalImaging, "on foot");
        made.add(host.enterVehicle("rvp_test:fcs_tank"));
        host.pressKey(thermal);
        assertFalse(local.thermalImaging, "outside the scope");
        // In SCOPE the key toggles: the first press turns thermal imaging on and the second turns
        // it off again.
        local.switchViewType(LocalVehiclePlayer.ViewType.SCOPE);
        host.pressKey(thermal);
        assertTrue(local.thermalImaging);
        host.pressKey(thermal);
        assertFalse(local.thermalImaging);
        // The view is set back to third person so later tests start outside the scope.
        local.switchViewType(LocalVehiclePlayer.ViewType.THIRD_PERSON);
    }

    /**
     * Begins a VIEW session with id 4243, presses the thermal key once, and returns the video mode
     * that results.
     */
    private static RVP_EnumVideoMode cycleVideo() {
        RVP_ClientHitlState.begin(4243, RVP_EnumHitlControlMode.VIEW);
        RVP_KeysTest.press(AllKeys.TOGGLE_THERMAL_IMAGING, "-");
        return RVP_ClientHitlState.getVideoMode();
    }
}
