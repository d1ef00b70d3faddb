// Stand-in for Minecraft's ServerGamePacketListenerImpl (host): a player's play connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import standin.HostLog;

public class ServerGamePacketListenerImpl implements ServerPlayerConnection {
    public final Connection f_9742_;
    public final ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
    }

    /** send: the stand-in client is not simulated; the packet is logged. */
    @Override
    public void m_9829_(Packet<?> packet) {
        HostLog.print("[vanilla packet] " + packet.getClass().getSimpleName() + " to " + f_9743_.m_7755_().getString());
    }
}
