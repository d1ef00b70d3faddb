/*
 * Tests the tactical map screen. The OPEN_GPS_PANEL key is held for one host tick while the player
 * sits in the pod jeep, which must leave an RVP_TacticalMapScreen open. Clicks are given in the
 * map's reference layout and scaled to the screen size by RVP_TacticalViewport. Choosing a pod
 * entry and clicking save sends the choice to the server, and the result is read back from
 * RVP_ClientPodFireSupportState. Choosing the same entry again and saving clears it.
 */
package org.zenmerio.rvp.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenmerio.rvp.client.RVP_Keys;
import org.zenmerio.rvp.client.firesupport.RVP_ClientPodFireSupportState;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.rvp.network.firesupport.C2SSavePodFireSupportSelection;

import standin.StandInHost;

/** The tactical map opened by its key from a seat whose weapon is the test pod (entries he, jet, broken). */
class RVP_TacticalMapScreenTest {
    private static final Minecraft MC = Minecraft.m_91087_();

    @AfterEach
    void leave() {
        MC.m_91152_(null);
        StandInHost.get().leaveVehicle();
    }

    /** A left click at a point of the map's 960x540 reference layout. */
    private static void click(RVP_TacticalMapScreen screen, double mapX, double mapY) {
        // The viewport is taken for the screen's current width and height. Reference coordinates
        // are multiplied by its scales, so with scaleX 2, map x 100 lands at screen x 200.
        RVP_TacticalViewport viewport = RVP_TacticalViewport.of(screen.f_96543_, screen.f_96544_);
        // Press and then release at the same point, as a real left click would send them.
        screen.m_6375_(mapX * viewport.scaleX(), mapY * viewport.scaleY(), 0);
        screen.m_6348_(mapX * viewport.scaleX(), mapY * viewport.scaleY(), 0);
    }

    @Test
    void thePodToolSavesTheChosenEntryToTheServerAndAGainClickClearsIt() {
        StandInHost host = StandInHost.get();
        // The data packs as loaded, whatever weapon data earlier syncs left.
        host.reloadDataPacks();
        // Saving an empty entry for test_pod first stops a selection left by another test from
        // turning the first click below into a clear.
        RVP_Network.CHANNEL.sendToServer(new C2SSavePodFireSupportSelection("test_pod", ""));
        host.enterVehicle("rvp_test:pod_jeep");
        RVP_Keys.OPEN_GPS_PANEL.setDown(true);
        host.tick(1);
        RVP_Keys.OPEN_GPS_PANEL.setDown(false);
        RVP_TacticalMapScreen screen = assertInstanceOf(RVP_TacticalMapScreen.class, MC.f_91080_);
        double x = screen.sideLeft() + 20;
        // The offset from mapTop reaches the second entry row, which is jet in the he, jet, broken
        // order.
        double secondRow = screen.mapTop() + 31 + 18 + 5;
        double save = screen.mapBottom() - 20;
        click(screen, x, secondRow);
        click(screen, x, save);
        assertEquals("jet", RVP_ClientPodFireSupportState.INSTANCE.getSelection("test_pod"));
        // Choosing jet again and saving toggles the selection off, so getSelection returns null.
        click(screen, x, secondRow);
        click(screen, x, save);
        assertNull(RVP_ClientPodFireSupportState.INSTANCE.getSelection("test_pod"));
        // The M key given to the open screen closes it.
        screen.m_7933_(org.lwjgl.glfw.GLFW.GLFW_KEY_M, 0, 0);
        assertNull(MC.f_91080_, "the map key closes the map");
    }
}
