// Stand-in for Minecraft's PlayerList (host): the players on the server.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID id) {
        return players.stream().filter(p -> p.m_20148_().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer m_11255_(String name) {
        return players.stream().filter(p -> p.m_7755_().getString().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** getViewDistance, in chunks */
    public int m_11312_() {
        // Fixed at 10 here; in Minecraft it is the server's configured view distance.
        return 10;
    }

    /** Host side: a player joins. */
    public void add(ServerPlayer player) {
        players.add(player);
    }
}
