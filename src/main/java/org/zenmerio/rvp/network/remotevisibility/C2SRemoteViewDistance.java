/*
 * Reports the client's remote view distance in chunks and whether viewing beyond that distance is
 * allowed; on the server, handle passes both to the entity tracking range for the sending player.
 */
package org.zenmerio.rvp.network.remotevisibility;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.server.remotevisibility.RVP_EntityTrackingRange;

public record C2SRemoteViewDistance(int viewDistanceChunks, boolean allowBeyondViewDistance) {
    /**
     * Rejects any distance outside 2..32, and this also covers decoded messages: a value of 40
     * read from the buffer makes decode throw from this constructor.
     */
    public C2SRemoteViewDistance {
        if (viewDistanceChunks < 2 || viewDistanceChunks > 32) {
            throw new IllegalArgumentException("Remote view distance must be within 2..32 chunks");
        }
    }

    public static void encode(C2SRemoteViewDistance message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.viewDistanceChunks);
        buffer.writeBoolean(message.allowBeyondViewDistance);
    }

    public static C2SRemoteViewDistance decode(FriendlyByteBuf buffer) {
        return new C2SRemoteViewDistance(buffer.m_130242_(), buffer.readBoolean());
    }

    public static void handle(C2SRemoteViewDistance message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // A message with no sending player is skipped but still marked handled.
        if (player != null) {
            RVP_EntityTrackingRange.updateClientViewDistance(player, message.viewDistanceChunks, message.allowBeyondViewDistance);
        }
        context.setPacketHandled(true);
    }
}
