/*
 * Checks that the UI prewarm runs off render frames. With the tank ridden and no screen open, 30
 * END-phase RenderTickEvents posted on the Forge bus must lead ImageAsyncHandler to request the
 * workshop icon for the tank's ap weapon.
 */
package org.zenmerio.rvp.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sighs.apricityui.resource.async.image.ImageAsyncHandler;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** The UI prewarm, one step per frame. */
class RVP_UiResourcesTest {
    @AfterEach
    void leave() {
        StandInHost.get().leaveVehicle();
    }

    @Test
    void framesInAWorldFetchTheWorkshopIconsOfTheVehicleRidden() {
        StandInHost.get().enterVehicle("rvp_test:tank");
        // The screen is cleared, so the posted ticks run as frames in the world.
        Minecraft.m_91087_().m_91152_(null);
        // Thirty frames give a prewarm that takes one step per frame enough room to reach the icon
        // request.
        for (int frame = 0; frame < 30; frame++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 0F));
        }
        // The test pack ships an icon for rvp_test:ap only.
        assertTrue(ImageAsyncHandler.INSTANCE.wasRequested("icons/workshop/rvp_test/ap.png"));
    }
}
