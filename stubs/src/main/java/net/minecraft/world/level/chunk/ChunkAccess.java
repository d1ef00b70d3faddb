// Stand-in for Minecraft's ChunkAccess (host): a chunk column of block sections at a chunk position.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

/**
 * Sections store nothing and read through this chunk, unlike Minecraft, where each section holds
 * its own states.
 */
public abstract class ChunkAccess implements BlockGetter {
    private final ChunkPos pos;
    private final LevelHeightAccessor heights;
    private final LevelChunkSection[] sections;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heights) {
        this.pos = pos;
        this.heights = heights;
        this.sections = new LevelChunkSection[heights.m_151561_() - heights.m_151560_()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(this, (heights.m_151560_() + i) << 4);
        }
    }

    /** Forge's getWorldForge: the level this chunk belongs to, if any. */
    public net.minecraft.world.level.LevelAccessor getWorldForge() {
        return null;
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return pos;
    }

    /** getSections: bottom to top. */
    public LevelChunkSection[] m_7103_() {
        return sections;
    }

    @Override
    public int m_141928_() {
        return heights.m_141928_();
    }

    @Override
    public int m_141937_() {
        return heights.m_141937_();
    }
}
