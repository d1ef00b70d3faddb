// Stand-in for the vehicle mod's ClientVehicleAction (ywzj_vehicle): a client's input for one part of a vehicle.
package org.zenmerio.vehicle.network.message;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class ClientVehicleAction {
    public int vehicleEntityId;
    public int partUnitIndex;
    public float xAimRot;
    public float yAimRot;
    public boolean shoot;

    public static void encode(ClientVehicleAction message, FriendlyByteBuf buf) {
        buf.m_130130_(message.vehicleEntityId);
        buf.m_130130_(message.partUnitIndex);
        buf.writeFloat(message.xAimRot);
        buf.writeFloat(message.yAimRot);
        buf.writeBoolean(message.shoot);
    }

    public static ClientVehicleAction decode(FriendlyByteBuf buf) {
        ClientVehicleAction message = new ClientVehicleAction();
        message.vehicleEntityId = buf.m_130242_();
        message.partUnitIndex = buf.m_130242_();
        message.xAimRot = buf.readFloat();
        message.yAimRot = buf.readFloat();
        message.shoot = buf.readBoolean();
        return message;
    }

    /** Hands the action to the addressed part of the vehicle in the sender's level. */
    public static void handle(ClientVehicleAction message, Supplier<NetworkEvent.Context> context) {
        ServerPlayer sender = context.get().getSender();
        context.get().enqueueWork(() -> {
            if (sender != null && sender.m_9236_().m_6815_(message.vehicleEntityId) instanceof AbstractVehicle vehicle) {
                vehicle.getPartUnit(message.partUnitIndex).ifPresent(part -> part.onClientMessageReceived(message, sender));
            }
        });
        context.get().setPacketHandled(true);
    }
}
