// Stand-in for Minecraft's ServerPlayer (host): a player on the server with a connection and a permission level.
package net.minecraft.server.level;

import java.util.Set;

import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import standin.HostLog;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_;
    /** server */
    public final MinecraftServer f_8924_;
    private final MinecraftServer server;
    /**
     * This is fixed when the player is built, whereas Minecraft reads it from the server's
     * operator list.
     */
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
        super(level, name);
        this.server = server;
        this.f_8924_ = server;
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

    /** teleportTo(level, x, y, z, relative, yaw, pitch): moves the player, into another level if needed. */
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yaw, float pitch) {
        m_8127_();
        if (level != m_9236_()) {
            m_9236_().removeEntity(this);
            level.m_7967_(this);
        }
        m_6034_(x, y, z);
        m_146922_(yaw);
        m_146926_(pitch);
        m_5616_(yaw);
        setOldPosAndRot();
        return true;
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        // The message is only logged, whereas Minecraft sends it to the player's client as a chat
        // packet.
        HostLog.print("[system] " + m_7755_().getString() + ": " + message.getString());
    }
}
