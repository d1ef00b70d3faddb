// Stand-in for Minecraft's ChunkMap (host): a server level's chunk and entity tracking: each player keeps the chunks
// within the view distance loaded and is sent them, and the entities within their tracking range with their moves
// and riders.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public class ChunkMap {
    private static final TicketType<ChunkPos> PLAYER = TicketType.m_9465_("player", java.util.Comparator.comparingLong(ChunkPos::m_45588_), 0);
    private final ServerLevel f_140133_;
    private final Int2ObjectMap<TrackedEntity> f_140150_ = new Int2ObjectOpenHashMap<>();
    /** Host side: the chunks each player's client was sent. */
    private final Map<ServerPlayer, Set<ChunkPos>> sentChunks = new HashMap<>();
    /** Host side: the chunk each player's ticket is centred on. */
    private final Map<ServerPlayer, ChunkPos> playerTickets = new HashMap<>();

    public ChunkMap(ServerLevel level) {
        this.f_140133_ = level;
    }

    /** getPlayers: the players that were sent the chunk (with boundaryOnly, those at the edge of their view). */
    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean boundaryOnly) {
        int distance = f_140133_.m_7654_().m_6846_().m_11312_();
        return sentChunks.entrySet().stream().filter(sent -> sent.getValue().contains(pos)).map(Map.Entry::getKey)
                .filter(player -> !boundaryOnly || Math.max(Math.abs(player.m_146902_().f_45578_ - pos.f_45578_),
                        Math.abs(player.m_146902_().f_45579_ - pos.f_45579_)) == distance).toList();
    }

    /** Host side, as addEntity: the entity is tracked (not one whose type has no tracking range), and the
     * players in range see it; a joining player gets its chunks and the entities around it. */
    public void addEntity(Entity entity) {
        // This stub silently skips an entity that is already tracked, whereas the game throws an
        // IllegalStateException.
        if (entity.m_6095_().m_20681_() == 0 || f_140150_.containsKey(entity.m_19879_())) {
            return;
        }
        TrackedEntity tracked = new TrackedEntity(entity);
        f_140150_.put(entity.m_19879_(), tracked);
        if (entity instanceof ServerPlayer player) {
            movePlayerTicket(player, player.m_146902_());
            sendChunks(player);
        }
        tracked.updatePlayers(f_140133_.m_6907_());
        if (entity instanceof ServerPlayer player) {
            for (TrackedEntity other : List.copyOf(f_140150_.values())) {
                if (other != tracked) {
                    other.m_140497_(player);
                }
            }
        }
    }

    /** Host side, as removeEntity: a leaving player stops seeing every entity; the players that saw the
     * entity are told it went. */
    public void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            for (TrackedEntity tracked : List.copyOf(f_140150_.values())) {
                tracked.removePlayer(player);
            }
            sentChunks.remove(player);
            movePlayerTicket(player, null);
        }
        TrackedEntity tracked = f_140150_.remove(entity.m_19879_());
        if (tracked != null) {
            tracked.broadcastRemoved();
        }
    }

    /** Host side, as tick: each player's ticket follows it, and it gets the chunks that came into view (and drops
     * those that left); each entity pairs with the players now in its range and sends them its changes. */
    public void tick() {
        List<ServerPlayer> players = f_140133_.m_6907_();
        players.forEach(player -> movePlayerTicket(player, player.m_146902_()));
        players.forEach(this::sendChunks);
        for (TrackedEntity tracked : List.copyOf(f_140150_.values())) {
            tracked.updatePlayers(players);
            tracked.f_140471_.sendChanges();
        }
    }

    /** Host side, as the block update packet: the clients that have the chunk set the block too. */
    void blockChanged(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        for (ServerPlayer player : m_183262_(new ChunkPos(pos.m_123341_() >> 4, pos.m_123343_() >> 4), false)) {
            player.f_8906_.client().setBlock(pos, state);
        }
    }

    /** As the distance manager's player ticket: the chunks within the view distance of the player's chunk stay
     * loaded, the ticket moving as the player changes chunk (null: the player left). */
    private void movePlayerTicket(ServerPlayer player, ChunkPos centre) {
        ChunkPos before = playerTickets.get(player);
        if (Objects.equals(before, centre)) {
            return;
        }
        int distance = f_140133_.m_7654_().m_6846_().m_11312_();
        if (centre != null) {
            f_140133_.m_7726_().m_8387_(PLAYER, centre, distance, centre);
            playerTickets.put(player, centre);
        } else {
            playerTickets.remove(player);
        }
        if (before != null) {
            f_140133_.m_7726_().m_8438_(PLAYER, before, distance, before);
        }
    }

    /** The chunks within the server's view distance of the player's chunk, to its client. */
    private void sendChunks(ServerPlayer player) {
        ClientPacketListener client = player.f_8906_.client();
        if (client == null) {
            return;
        }
        int distance = f_140133_.m_7654_().m_6846_().m_11312_();
        ChunkPos centre = player.m_146902_();
        Set<ChunkPos> inView = new HashSet<>();
        for (int x = centre.f_45578_ - distance; x <= centre.f_45578_ + distance; x++) {
            for (int z = centre.f_45579_ - distance; z <= centre.f_45579_ + distance; z++) {
                inView.add(new ChunkPos(x, z));
            }
        }
        Set<ChunkPos> sent = sentChunks.getOrDefault(player, Set.of());
        if (sent.equals(inView)) {
            return;
        }
        sent.stream().filter(pos -> !inView.contains(pos)).forEach(client::forgetChunk);
        inView.stream().filter(pos -> !sent.contains(pos)).forEach(pos -> {
            client.loadChunk(pos);
            f_140133_.placedIn(pos).forEach(client::setBlock);
        });
        sentChunks.put(player, inView);
    }

    class TrackedEntity {
        private final ServerEntity f_140471_;
        private final Entity f_140472_;
        private final Set<ServerPlayerConnection> f_140475_ = new HashSet<>();

        public TrackedEntity(Entity entity) {
            this.f_140472_ = entity;
            this.f_140471_ = new ServerEntity(entity);
        }

        /** updatePlayer: the player sees the entity while within its tracking range (the widest of it and its
         * riders, at most the view distance) across the ground; it is paired on coming in, unpaired on
         * going out. */
        public void m_140497_(ServerPlayer player) {
            if (player == f_140472_) {
                return;
            }
            Vec3 offset = player.m_20182_().m_82546_(f_140472_.m_20182_());
            double range = Math.min(effectiveRange(), (f_140133_.m_7654_().m_6846_().m_11312_() - 1) * 16);
            // This stub tests horizontal distance only; the game also needs the entity's
            // broadcastToPlayer(player) to pass and the player to have the entity's chunk.
            if (offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_ <= range * range) {
                if (f_140475_.add(player.f_8906_)) {
                    f_140471_.m_8541_(player);
                }
            } else {
                removePlayer(player);
            }
        }

        /** updatePlayers */
        void updatePlayers(List<ServerPlayer> players) {
            players.forEach(this::m_140497_);
        }

        /** removePlayer */
        void removePlayer(ServerPlayer player) {
            if (f_140475_.remove(player.f_8906_)) {
                f_140471_.removePairing(player);
            }
        }

        /** broadcastRemoved */
        void broadcastRemoved() {
            for (ServerPlayerConnection connection : List.copyOf(f_140475_)) {
                removePlayer(connection.m_142253_());
            }
        }

        /** getEffectiveRange: the tracking range, in blocks, of the entity or of its widest-tracked rider. */
        private int effectiveRange() {
            int range = f_140472_.m_6095_().m_20681_() * 16;
            for (Entity passenger : f_140472_.m_146897_()) {
                range = Math.max(range, passenger.m_6095_().m_20681_() * 16);
            }
            return f_140133_.m_7654_().m_7186_(range);
        }
    }
}
