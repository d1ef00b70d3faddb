/*
 * Carries a client's heartbeat for a remote-view session to the server: encode writes the session
 * and stop flag, decode reads them back in the same order, and handle marks the packet handled
 * before passing the sending player, session and flag to the remote view service.
 */
package org.zenmerio.rvp.network.hitl;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.server.hitl.RVP_HitlRemoteViewService;

public record C2SHitlRemoteHeartbeat(UUID session, boolean stop) {
    public static void encode(C2SHitlRemoteHeartbeat message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.session);
        buffer.writeBoolean(message.stop);
    }

    public static C2SHitlRemoteHeartbeat decode(FriendlyByteBuf buffer) {
        return new C2SHitlRemoteHeartbeat(buffer.m_130259_(), buffer.readBoolean());
    }

    public static void handle(C2SHitlRemoteHeartbeat message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.setPacketHandled(true);
        RVP_HitlRemoteViewService.heartbeat(context.getSender(), message.session, message.stop);
    }
}
