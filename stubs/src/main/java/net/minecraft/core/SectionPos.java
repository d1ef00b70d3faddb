// Stand-in for Minecraft's SectionPos (host): a 16x16x16 section position, packed as the host packs it.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** of(ChunkPos, sectionY), packed: the mod stores and passes it as a long. */
    public static long m_123196_(ChunkPos chunk, int y) {
        return m_123209_(chunk.f_45578_, y, chunk.f_45579_);
    }

    /** asLong: 22 bits x, 22 bits z, 20 bits y. */
    public static long m_123209_(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | (long) y & 0xFFFFFL | ((long) z & 0x3FFFFFL) << 20;
    }

    /** posToSectionCoord */
    public static int m_175552_(double coordinate) {
        return (int) Math.floor(coordinate) >> 4;
    }
}
