// Stand-in for Minecraft's ServerGamePacketListenerImpl (host): a player's play connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final Connection f_9742_;
    public final ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
    }
}
