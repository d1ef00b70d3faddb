// Stand-in for Minecraft's BlockState (host): one state of a block.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60795_() {
        return !block.hasCollision();
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.hasCollision() ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
