// Stand-in for Minecraft's EmptyLevelChunk (host): the placeholder for a chunk that is not there; all air.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reads as plain air everywhere, where Minecraft gives void air.
 */
public class EmptyLevelChunk extends LevelChunk {
    public EmptyLevelChunk(Level level, ChunkPos pos) {
        super(level, pos);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return Blocks.AIR.m_49966_();
    }
}
