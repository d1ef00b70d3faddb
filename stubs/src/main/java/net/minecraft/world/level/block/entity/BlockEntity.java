// Stand-in for Minecraft's BlockEntity (host): extra data of a block at a position (none in the flat world).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockPos pos;
    private final BlockState blockState;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.blockState = state;
    }
}
