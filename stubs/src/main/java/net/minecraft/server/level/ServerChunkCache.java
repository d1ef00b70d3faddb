// Stand-in for Minecraft's ServerChunkCache (host): a server level's chunks; region tickets keep the chunks
// within their distance loaded until released.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap f_8325_;
    private final ServerLevel level;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final RandomState randomState = new RandomState(0L);

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.f_8325_ = new ChunkMap(level);
    }

    @Override
    public LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load) {
        return level.chunkAt(x, z, load);
    }

    /** getGenerator */
    public ChunkGenerator m_8481_() {
        return generator;
    }

    /** randomState */
    public RandomState m_214994_() {
        return randomState;
    }

    /** addRegionTicket */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        // Type and value are ignored here, whereas Minecraft tells tickets apart by their type,
        // level and value.
        forSquare(pos, distance, true);
    }

    /** removeRegionTicket */
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        forSquare(pos, distance, false);
    }

    private void forSquare(ChunkPos pos, int distance, boolean add) {
        for (int x = pos.f_45578_ - distance; x <= pos.f_45578_ + distance; x++) {
            for (int z = pos.f_45579_ - distance; z <= pos.f_45579_ + distance; z++) {
                if (add) {
                    level.addChunkTicket(x, z);
                } else {
                    level.removeChunkTicket(x, z);
                }
            }
        }
    }
}
