// Stand-in for Minecraft's Block (host): a block kind with or without collision, and its default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final boolean collides;
    private BlockState defaultState;

    public Block(String name, boolean collides) {
        this.name = name;
        this.collides = collides;
        this.defaultState = new BlockState(this);
    }

    public boolean hasCollision() {
        return collides;
    }

    /** Host side: the registry id this block was made with. */
    public String name() {
        return name;
    }

    /** Host side: air blocks (air, cave air, void air). */
    public boolean isAirBlock() {
        return name.endsWith(":air") || name.endsWith("_air");
    }

    /** registerDefaultState */
    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** hasDynamicShape: no stand-in block changes shape. */
    public boolean m_49967_() {
        return false;
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}
