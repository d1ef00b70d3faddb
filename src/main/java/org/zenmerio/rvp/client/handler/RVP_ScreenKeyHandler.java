/*
 * Polls three screen keys once per client tick through RVP_KeyInputHandler.pressed and opens at
 * most one screen per tick. The tuning key is checked first and needs no seat. When it opens its
 * panel the tick ends there, so an equip or map press in the same tick is dropped. The equipment
 * panel and tactical map need a seat from RVP_KeyInputHandler.activeSeat, and equip wins over map
 * when both are pressed.
 */
package org.zenmerio.rvp.client.handler;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.RVP_Keys;
import org.zenmerio.rvp.client.screen.RVP_EquipPanelScreen;
import org.zenmerio.rvp.client.screen.RVP_TacticalMapScreen;
import org.zenmerio.rvp.client.screen.RVP_TuningScreen;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

/** Opens the tuning panel (on foot too), and the equipment panel and the tactical (GPS) map from a vehicle seat. */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT)
public final class RVP_ScreenKeyHandler {
    private RVP_ScreenKeyHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both the START and END phases, so without this check every key
        // would be read twice per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        boolean tuning = RVP_KeyInputHandler.pressed(RVP_Keys.OPEN_TUNING);
        boolean equip = RVP_KeyInputHandler.pressed(RVP_Keys.OPEN_EQUIP_PANEL);
        boolean map = RVP_KeyInputHandler.pressed(RVP_Keys.OPEN_GPS_PANEL);
        // The tuning panel is tied to no vehicle.
        if (tuning && mc.f_91080_ == null && mc.f_91074_ != null) {
            mc.m_91152_(new RVP_TuningScreen(null));
            return;
        }
        LocalVehiclePlayer local = RVP_KeyInputHandler.activeSeat(mc);
        if (local == null) return;
        if (equip) mc.m_91152_(new RVP_EquipPanelScreen(local.vehicle));
        else if (map) mc.m_91152_(new RVP_TacticalMapScreen());
    }
}
