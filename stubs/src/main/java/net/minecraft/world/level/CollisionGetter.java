// Stand-in for Minecraft's CollisionGetter (host): blocks plus the world border.
package net.minecraft.world.level;

import net.minecraft.world.level.border.WorldBorder;

public interface CollisionGetter extends BlockGetter {
    /** getWorldBorder */
    WorldBorder m_6857_();
}
