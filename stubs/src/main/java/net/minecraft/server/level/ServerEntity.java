// Stand-in for Minecraft's ServerEntity (host): sends one entity's state to the players paired with it.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.entity.Entity;

public class ServerEntity {
    private final Entity entity;
    private final Set<ServerPlayer> paired = new LinkedHashSet<>();

    public ServerEntity(Entity entity) {
        this.entity = entity;
    }

    /** addPairing: the player now sees the entity. */
    public void m_8541_(ServerPlayer player) {
        paired.add(player);
    }
}
