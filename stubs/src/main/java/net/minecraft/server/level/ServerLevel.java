// Stand-in for Minecraft's ServerLevel (host): the server's level of one dimension.
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(new File(server.worldDirectory(), "data"));
    }

    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** addFreshEntity: an entity that joins is tracked by the chunk map. */
    @Override
    public boolean m_7967_(Entity entity) {
        if (!super.m_7967_(entity)) {
            return false;
        }
        chunkSource.f_8325_.addEntity(entity);
        return true;
    }

    /** setBlock: the players that have the chunk see the change, as the block update packet tells them. */
    @Override
    public boolean m_7731_(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        // The result of super is dropped and true is always returned, whereas Minecraft returns
        // false when the block did not change.
        super.m_7731_(pos, state, flags);
        chunkSource.f_8325_.blockChanged(pos, state);
        return true;
    }

    /** Host side: an entity that leaves is no longer tracked. */
    @Override
    public void removeEntity(Entity entity) {
        if (allEntities().contains(entity)) {
            chunkSource.f_8325_.removeEntity(entity);
        }
        super.removeEntity(entity);
    }

    /** As playSeededSound after Forge's event: the sound packet goes to the players within its range (16 blocks,
     * more when louder) but the one it excepts; the client of the host's own player plays it. */
    @Override
    protected void playSoundAt(net.minecraft.world.entity.player.Player except, double x, double y, double z,
                               net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        double range = 16.0D * Math.max(1.0F, volume);
        for (ServerPlayer player : m_6907_()) {
            if (player != except && player.m_20275_(x, y, z) < range * range && player.f_8906_.client() != null) {
                player.f_8906_.client().playSound(x, y, z, sound, source, volume, pitch);
            }
        }
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** getAllEntities */
    public Iterable<Entity> m_8583_() {
        return List.copyOf(allEntities());
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity instanceof ServerPlayer player) {
                out.add(player);
            }
        }
        return out;
    }

    /** isPositionEntityTicking: entities tick in loaded chunks. */
    public boolean m_143340_(BlockPos pos) {
        // A loaded chunk is enough here, whereas Minecraft asks whether the chunk is
        // entity-ticking, which a merely loaded chunk need not be.
        return m_46805_(pos);
    }

    /** sendParticles: drawing stays plain; returns how many players the particles went to. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        // Nothing is sent and every player is counted, whereas Minecraft sends to, and counts,
        // only the players in range of the point.
        return m_6907_().size();
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }
}
