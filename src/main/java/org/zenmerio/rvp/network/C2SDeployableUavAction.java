/*
 * Carries one UAV command from a vehicle rider to the server. After confirming the sender is in
 * the named vehicle, the handler passes DEPLOY and SWITCH to RVP_DeployableUavService and
 * TOGGLE_LOITER to RVP_UavLoiterManager, which apply their own rules.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.uav.RVP_DeployableUavService;
import org.zenmerio.rvp.uav.RVP_UavLoiterManager;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Client to server: the rider of a vehicle deploys its UAV, switches control to or from it, or
 * toggles the UAV's loiter. The services decide whether it is allowed.
 */
public record C2SDeployableUavAction(int vehicleId, Action action) {
    public enum Action { DEPLOY, SWITCH, TOGGLE_LOITER }

    public static void encode(C2SDeployableUavAction msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.vehicleId);
        // Written after the vehicle id; decode reads the two in the same order.
        buf.m_130068_(msg.action);
    }

    public static C2SDeployableUavAction decode(FriendlyByteBuf buf) {
        return new C2SDeployableUavAction(buf.m_130242_(), buf.m_130066_(Action.class));
    }

    public static void handle(C2SDeployableUavAction msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> {
            // A vehicle id that no longer matches the sender's current vehicle drops the command
            // silently.
            if (player == null || !(player.m_20202_() instanceof AbstractVehicle vehicle) || vehicle.m_19879_() != msg.vehicleId) return;
            // The switch statement has no default, so an Action without a case here would do
            // nothing.
            switch (msg.action) {
                case DEPLOY -> RVP_DeployableUavService.requestDeploy(player, vehicle);
                case SWITCH -> RVP_DeployableUavService.requestSwitch(player, vehicle);
                case TOGGLE_LOITER -> RVP_UavLoiterManager.toggle(player, vehicle);
            }
        });
    }
}
