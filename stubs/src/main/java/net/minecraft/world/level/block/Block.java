// Stand-in for Minecraft's Block (host): a block kind with or without collision.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final boolean collides;
    private final BlockState defaultState;

    public Block(String name, boolean collides) {
        this.name = name;
        this.collides = collides;
        this.defaultState = new BlockState(this);
    }

    public boolean hasCollision() {
        return collides;
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}
