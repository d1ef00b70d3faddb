// Stand-in for Minecraft's Connection (host): in process, it only knows its player.
package net.minecraft.network;

import net.minecraft.server.level.ServerPlayer;

public class Connection {
    private final ServerPlayer player;

    public Connection(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer player() {
        return player;
    }
}
