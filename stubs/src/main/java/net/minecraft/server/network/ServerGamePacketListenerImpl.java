// Stand-in for Minecraft's ServerGamePacketListenerImpl (host): a player's play connection.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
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

    @Override
    public ServerPlayer m_142253_() {
        return f_9743_;
    }

    /** Host side: the client at the other end, in this process, when the player is the client's own (its
     * player took this one's uuid at login, as in single player); null for any other player. */
    public ClientPacketListener client() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(f_9743_.m_20148_()) ? minecraft.m_91403_() : null;
    }

    /** send: the stand-in client is not simulated; the packet is logged. */
    @Override
    public void m_9829_(Packet<?> packet) {
        // Nothing reaches any client here, not even the in-process one, whereas Minecraft queues
        // the packet on the player's connection.
        HostLog.print("[vanilla packet] " + packet.getClass().getSimpleName() + " to " + f_9743_.m_7755_().getString());
    }
}
