/*
 * Asks the server to start maintenance for the vehicle the sender is in. After matching the
 * vehicle id, the handler shows any refusal reason to the player and then calls use, which checks
 * again, starts the cycle if allowed and syncs the sender with the resulting state.
 */
package org.zenmerio.rvp.maintenance.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.maintenance.RVP_MaintenanceService;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/** Client to server: start maintenance of the vehicle the sender drives. */
public record C2SUseMaintenance(int vehicleId) {
    public static void encode(C2SUseMaintenance msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.vehicleId);
    }

    public static C2SUseMaintenance decode(FriendlyByteBuf buf) {
        return new C2SUseMaintenance(buf.m_130242_());
    }

    public static void handle(C2SUseMaintenance msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> {
            // A stale or mismatched vehicle id ends the work with no reply.
            if (player == null || !(player.m_20202_() instanceof AbstractVehicle vehicle) || vehicle.m_19879_() != msg.vehicleId) return;
            String refusal = RVP_MaintenanceService.refusal(player, vehicle);
            // The refusal key completes the translation key message.ywzj_rvp.maintenance.<reason>,
            // which is shown to the sender with the true flag.
            if (refusal != null) player.m_5661_(Component.m_237115_("message.ywzj_rvp.maintenance." + refusal), true);
            RVP_MaintenanceService.use(player, vehicle);
        });
    }
}
