// Stand-in for Minecraft's LevelAccessor (host).
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.chunk.ChunkSource;

/**
 * Lacks Minecraft's tick, sound and event methods.
 */
public interface LevelAccessor extends LevelReader, LevelWriter, EntityGetter, LevelTimeAccess {
    MinecraftServer m_7654_();

    /** getChunkSource */
    ChunkSource m_7726_();

    /** getDifficulty */
    Difficulty m_46791_();
}
