// Stand-in for Minecraft's EntityGetter (host): finds entities by box, class and predicate.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    /** getEntities(except, box, predicate) */
    List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate);

    /** getEntitiesOfClass(class, box): those touching the box, spectators left out. */
    <T extends Entity> List<T> m_45976_(Class<T> type, AABB box);

    /** players */
    List<? extends Player> m_6907_();
}
