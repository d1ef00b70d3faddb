/*
 * Carries one player's scope-view station from client to server as two ints and a flag. On the
 * server, handle records it in RVP_ScopeViewStateTable on the main thread, together with a value
 * taken from the player's level through m_284548_ and m_46467_.
 */
package org.zenmerio.rvp.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.sight.RVP_ScopeViewStateTable;

/**
 * Client to server: the station (vehicle id, part index) the player looks through in SCOPE view,
 * or none. Sent when the view changes and again, while it stays, before the server's entry lapses.
 */
public record C2SScopeViewState(int vehicleId, int partUnitIndex, boolean active) {
    /**
     * Both ids are -1 and the flag is false, so a sender can pass this to clear the player's
     * station.
     */
    public static final C2SScopeViewState NONE = new C2SScopeViewState(-1, -1, false);

    /**
     * Fields go out as vehicle id, part index, then flag; decode reads them back in exactly this
     * order.
     */
    public static void encode(C2SScopeViewState msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.vehicleId);
        buf.writeInt(msg.partUnitIndex);
        buf.writeBoolean(msg.active);
    }

    public static C2SScopeViewState decode(FriendlyByteBuf buf) {
        return new C2SScopeViewState(buf.readInt(), buf.readInt(), buf.readBoolean());
    }

    public static void handle(C2SScopeViewState msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The packet is marked handled before the sender check, so a packet with no sender still
        // counts as handled.
        ctx.setPacketHandled(true);
        ServerPlayer player = ctx.getSender();
        // With no sending player there is nobody to record a station for, so nothing is queued.
        if (player == null) return;
        // enqueueWork moves the table update off the network thread onto the server's main thread.
        ctx.enqueueWork(() -> RVP_ScopeViewStateTable.update(player, msg.vehicleId, msg.partUnitIndex, msg.active,
                player.m_284548_().m_46467_()));
    }
}
