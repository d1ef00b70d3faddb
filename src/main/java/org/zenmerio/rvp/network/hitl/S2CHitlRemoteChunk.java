/*
 * Sends one chunk with its light data to the client, tagged with the remote-view session it
 * belongs to. On the client the decoded message is handed to the client remote view; on a server
 * dist, handle only marks it handled.
 */
package org.zenmerio.rvp.network.hitl;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.hitl.RVP_ClientHitlRemoteView;

public record S2CHitlRemoteChunk(UUID session, ClientboundLevelChunkWithLightPacket chunk) {
    public static void encode(S2CHitlRemoteChunk message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.session);
        // The chunk packet appends its own body after the session, and decode consumes that body
        // through the packet's buffer constructor, so the two must stay paired.
        message.chunk.m_5779_(buffer);
    }

    public static S2CHitlRemoteChunk decode(FriendlyByteBuf buffer) {
        return new S2CHitlRemoteChunk(buffer.m_130259_(), new ClientboundLevelChunkWithLightPacket(buffer));
    }

    public static void handle(S2CHitlRemoteChunk message, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().setPacketHandled(true);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RVP_ClientHitlRemoteView.acceptChunk(message));
    }
}
