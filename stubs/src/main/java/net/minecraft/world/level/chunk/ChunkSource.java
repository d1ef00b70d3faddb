// Stand-in for Minecraft's ChunkSource (host): hands out a level's loaded chunks.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    /** getChunk(x, z, status, load): the loaded chunk (or a newly loaded one if load), else null. */
    public abstract LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load);

    /** getChunk(x, z, load) */
    public LevelChunk m_62227_(int x, int z, boolean load) {
        return m_7587_(x, z, ChunkStatus.f_62326_, load);
    }

    /** getChunkNow */
    public LevelChunk m_7131_(int x, int z) {
        return m_62227_(x, z, false);
    }

    /** hasChunk */
    public boolean m_5563_(int x, int z) {
        return m_7587_(x, z, ChunkStatus.f_62326_, false) != null;
    }
}
