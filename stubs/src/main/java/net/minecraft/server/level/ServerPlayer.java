// Stand-in for Minecraft's ServerPlayer (host): a player on the server with a connection and a permission level.
package net.minecraft.server.level;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import standin.HostLog;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_;
    private final MinecraftServer server;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
        super(level, name);
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.f_8906_ = new ServerGamePacketListenerImpl(new Connection(this), this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        HostLog.print("[system] " + m_7755_().getString() + ": " + message.getString());
    }
}
