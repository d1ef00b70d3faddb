// Stand-in for Minecraft's ChunkGenerator (host): generates the superflat layers, ignoring placed blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Ignores x, z, heightmap type and random state, so all columns match.
 */
public class ChunkGenerator {
    /** getFirstFreeHeight: the y above the highest generated solid block. */
    public int m_223221_(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState random) {
        for (int y = heights.m_151558_() - 1; y >= heights.m_141937_(); y--) {
            if (!Level.generatedState(y).m_60795_()) {
                return y + 1;
            }
        }
        return heights.m_141937_();
    }
}
