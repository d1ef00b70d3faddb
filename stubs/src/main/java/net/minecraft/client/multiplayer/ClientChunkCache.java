// Stand-in for Minecraft's ClientChunkCache (host): the client's chunk source; a dropped chunk is no longer loaded.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel f_104411_;

    public ClientChunkCache(ClientLevel level) {
        this.f_104411_ = level;
    }

    /** getChunk: the level's loaded chunk */
    @Override
    public LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load) {
        return f_104411_.chunkAt(x, z, load);
    }

    /** drop */
    public void m_104455_(int x, int z) {
        f_104411_.unloadChunk(x, z);
    }
}
