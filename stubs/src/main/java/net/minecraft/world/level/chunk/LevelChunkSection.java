// Stand-in for Minecraft's LevelChunkSection (host): a 16x16x16 view of its chunk's blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stores no blocks; hasOnlyAir reads all 4096 states through the chunk, where Minecraft checks a
 * stored count.
 */
public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int bottomY;

    LevelChunkSection(ChunkAccess chunk, int bottomY) {
        this.chunk = chunk;
        this.bottomY = bottomY;
    }

    /** getBlockState(x, y, z) in section coordinates 0..15 */
    public BlockState m_62982_(int x, int y, int z) {
        return chunk.m_8055_(new BlockPos(chunk.m_7697_().f_45578_ * 16 + (x & 15), bottomY + (y & 15),
                chunk.m_7697_().f_45579_ * 16 + (z & 15)));
    }

    /** hasOnlyAir */
    public boolean m_188008_() {
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (!m_62982_(x, y, z).m_60795_()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
