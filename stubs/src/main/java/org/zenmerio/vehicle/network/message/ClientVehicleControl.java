// Part of the vehicle-mod stand-in (ywzj_vehicle), the host's own message, no line of the mod names it: the driver's
// held control inputs for the vehicle it drives, as the vehicle mod syncs them in its own way.
package org.zenmerio.vehicle.network.message;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public record ClientVehicleControl(int vehicleEntityId, boolean forward, boolean backward, float xRot, float yRot) {
    public static void encode(ClientVehicleControl message, FriendlyByteBuf buf) {
        buf.m_130130_(message.vehicleEntityId);
        buf.writeBoolean(message.forward);
        buf.writeBoolean(message.backward);
        buf.writeFloat(message.xRot);
        buf.writeFloat(message.yRot);
    }

    public static ClientVehicleControl decode(FriendlyByteBuf buf) {
        return new ClientVehicleControl(buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.readFloat(), buf.readFloat());
    }

    /** The vehicle of that id in the sender's level takes the inputs into its control unit, if the sender drives it. */
    public static void handle(ClientVehicleControl message, Supplier<NetworkEvent.Context> context) {
        ServerPlayer sender = context.get().getSender();
        context.get().enqueueWork(() -> {
            if (sender != null && sender.m_9236_().m_6815_(message.vehicleEntityId) instanceof AbstractVehicle vehicle
                    && vehicle.getDriver() == sender) {
                vehicle.controlUnit.forward = message.forward;
                vehicle.controlUnit.backward = message.backward;
                vehicle.controlUnit.xRot = message.xRot;
                vehicle.controlUnit.yRot = message.yRot;
            }
        });
        context.get().setPacketHandled(true);
    }
}
