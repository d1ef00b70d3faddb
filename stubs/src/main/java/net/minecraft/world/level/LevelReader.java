// Stand-in for Minecraft's LevelReader (host).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter, CollisionGetter {
    /** getHeight: the y above the highest motion-blocking block of the column. */
    int m_6924_(Heightmap.Types type, int x, int z);

    boolean m_7232_(int chunkX, int chunkZ);

    /** isClientSide */
    boolean m_5776_();

    /** dimensionType */
    DimensionType m_6042_();

    default boolean m_46805_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }
}
