// Stand-in for Minecraft's CommandSourceStack (host): who runs a command, where, and with what permission.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import standin.HostLog;

public class CommandSourceStack {
    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;

    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permissionLevel,
                              String textName, MinecraftServer server) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
    }

    /** Host side: the source of a command typed by the player. */
    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player, player.m_20182_(), player.m_284548_(), player.getPermissionLevel(),
                player.m_7755_().getString(), player.getServer());
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getEntity */
    public Entity m_81373_() {
        return entity;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public Vec3 m_81371_() {
        return position;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    /** sendSuccess: the feedback goes to the player who ran the command. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored here, while Minecraft also sends the message to operators when
        // it is true.
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(message.get());
        } else {
            HostLog.print("[" + textName + "] " + message.get().getString());
        }
    }

    public void m_81352_(Component message) {
        // Failures only reach the log here, even from a player, while Minecraft sends them to the
        // source in red.
        HostLog.print("[error] " + textName + ": " + message.getString());
    }
}
