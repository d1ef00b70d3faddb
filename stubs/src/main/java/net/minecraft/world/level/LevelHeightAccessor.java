// Stand-in for Minecraft's LevelHeightAccessor (host): the build height range and its sections.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    /** getHeight */
    int m_141928_();

    /** getMinBuildHeight */
    int m_141937_();

    /** getMaxBuildHeight */
    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    /** getMinSection */
    default int m_151560_() {
        return m_141937_() >> 4;
    }

    /** getMaxSection */
    default int m_151561_() {
        return (m_151558_() - 1 >> 4) + 1;
    }

    /** isOutsideBuildHeight */
    default boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }
}
