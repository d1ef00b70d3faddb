// Stand-in for the vehicle mod's ClientVehicleChangeDisplay (ywzj_vehicle): a client's request to repaint a vehicle.
package org.zenmerio.vehicle.network.message;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public class ClientVehicleChangeDisplay {
    public final int vehicleEntityId;
    public final ResourceLocation displayId;

    public ClientVehicleChangeDisplay(int vehicleEntityId, ResourceLocation displayId) {
        this.vehicleEntityId = vehicleEntityId;
        this.displayId = displayId;
    }

    public static void encode(ClientVehicleChangeDisplay message, FriendlyByteBuf buf) {
        buf.m_130130_(message.vehicleEntityId);
        buf.m_130085_(message.displayId);
    }

    public static ClientVehicleChangeDisplay decode(FriendlyByteBuf buf) {
        return new ClientVehicleChangeDisplay(buf.m_130242_(), buf.m_130281_());
    }

    /** Sets the display id of the addressed vehicle in the sender's level. */
    public static void handle(ClientVehicleChangeDisplay message, Supplier<NetworkEvent.Context> context) {
        ServerPlayer sender = context.get().getSender();
        context.get().enqueueWork(() -> {
            if (sender != null && sender.m_9236_().m_6815_(message.vehicleEntityId) instanceof AbstractVehicle vehicle) {
                vehicle.setDisplayId(message.displayId);
            }
        });
        context.get().setPacketHandled(true);
    }
}
