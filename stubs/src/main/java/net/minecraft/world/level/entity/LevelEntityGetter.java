// Stand-in for Minecraft's LevelEntityGetter (host): the level's entities.
package net.minecraft.world.level.entity;

@FunctionalInterface
public interface LevelEntityGetter<T extends EntityAccess> {
    /** getAll */
    Iterable<T> m_142273_();
}
