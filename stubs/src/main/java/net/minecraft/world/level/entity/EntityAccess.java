// Stand-in for Minecraft's EntityAccess (host): what the level's entity storage reads of an entity.
package net.minecraft.world.level.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public interface EntityAccess {
    int m_19879_();

    UUID m_20148_();

    BlockPos m_20183_();

    AABB m_20191_();

    void m_142467_(Entity.RemovalReason reason);
}
