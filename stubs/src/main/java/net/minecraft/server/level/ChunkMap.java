// Stand-in for Minecraft's ChunkMap (host): a server level's chunk and entity tracking state.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.entity.Entity;

public class ChunkMap {
    private final ServerLevel f_140133_;
    private final Int2ObjectMap<TrackedEntity> f_140150_ = new Int2ObjectOpenHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.f_140133_ = level;
    }

    /** getPlayers: the host sends no chunks, so no player watches one. */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean boundaryOnly) {
        return List.of();
    }

    public class TrackedEntity {
        private final ServerEntity f_140471_;
        private final Entity f_140472_;
        private final Set<ServerPlayerConnection> f_140475_ = new HashSet<>();

        public TrackedEntity(Entity entity) {
            this.f_140472_ = entity;
            this.f_140471_ = new ServerEntity(entity);
        }

        /** updatePlayer: pairs the player with the entity once it is seen. */
        public void m_140497_(ServerPlayer player) {
            if (player != f_140472_ && f_140475_.add(player.f_8906_)) {
                f_140471_.m_8541_(player);
            }
        }
    }
}
