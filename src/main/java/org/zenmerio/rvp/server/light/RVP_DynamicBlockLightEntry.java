/*
 * Holds one block the manager changed, with its before and after states and its tick times; owns
 * checks that the placed state is still present.
 */
package org.zenmerio.rvp.server.light;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 只保存 RVP 实际修改的方块，并同时记录修改前和 RVP 放置后的状态。
 * 回滚前必须匹配 RVP 放置后的状态，避免误删、回滚其他模组或玩家后来放的光源。
 */
public record RVP_DynamicBlockLightEntry(
        BlockPos position,
        BlockState original,
        BlockState placed,
        long expires,
        long created
) {
    public boolean owns(BlockState current) {
        return placed.equals(current);
    }
}
