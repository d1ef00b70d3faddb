/*
 * Turns three UAV key presses into C2SDeployableUavAction packets sent to the server over
 * RVP_Network.CHANNEL, once per client tick at the END phase. Each packet carries the entity id of
 * the vehicle the local player is seated in. Nothing is sent without a seat from
 * RVP_KeyInputHandler.activeSeat. The three checks are independent, so several keys pressed in one
 * tick send one packet each, in the order deploy, switch, loiter.
 */
package org.zenmerio.rvp.client.handler;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.zenmerio.rvp.client.RVP_Keys;
import org.zenmerio.rvp.network.C2SDeployableUavAction;
import org.zenmerio.rvp.network.RVP_Network;
import org.zenmerio.vehicle.vehicle.LocalVehiclePlayer;

/** Deploy or take over the vehicle's deployable UAV, and start or stop a UAV's loiter. */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT)
public final class RVP_UavKeyHandler {
    private RVP_UavKeyHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        LocalVehiclePlayer local = RVP_KeyInputHandler.activeSeat(Minecraft.m_91087_());
        if (local == null) return;
        int vehicleId = local.vehicle.m_19879_();
        if (RVP_KeyInputHandler.pressed(RVP_Keys.DEPLOY_DEPLOYABLE_UAV))
            RVP_Network.CHANNEL.sendToServer(new C2SDeployableUavAction(vehicleId, C2SDeployableUavAction.Action.DEPLOY));
        if (RVP_KeyInputHandler.pressed(RVP_Keys.SWITCH_DEPLOYABLE_UAV))
            RVP_Network.CHANNEL.sendToServer(new C2SDeployableUavAction(vehicleId, C2SDeployableUavAction.Action.SWITCH));
        if (RVP_KeyInputHandler.pressed(RVP_Keys.TOGGLE_UAV_LOITER))
            RVP_Network.CHANNEL.sendToServer(new C2SDeployableUavAction(vehicleId, C2SDeployableUavAction.Action.TOGGLE_LOITER));
    }
}
