/*
 * Decides whether a straight radio path between two points is clear, blocked or unknown by walking
 * the block positions along the segment and clipping each block's outline against it. Chunk
 * lookups read only chunks that are already loaded, and a missing chunk sets a shared flag instead
 * of being loaded. A block hit anywhere on the path wins over that flag, so UNKNOWN means no block
 * was hit but some chunk was missing. The blocks helper turns a result into a yes or no, depending
 * on whether the caller requires a fully loaded path.
 */
package org.zenmerio.rvp.server.hitl;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Radio line-of-sight check between two points, tracing block outlines and ignoring fluids.
 * Chunks that are not loaded are never loaded; crossing one makes the result UNKNOWN unless a
 * block already blocks the path.
 */
public final class RVP_HitlRadioPath {

    public enum Result { CLEAR, BLOCKED, UNKNOWN }

    private RVP_HitlRadioPath() {
    }

    public static Result check(ServerLevel level, Entity missile, Vec3 from, Vec3 to) {
        // A NaN or infinite coordinate returns UNKNOWN before any traversal starts.
        if (!finite(from) || !finite(to)) return Result.UNKNOWN;
        ClipContext context = new ClipContext(from, to, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, missile);
        // A one-element array so the lambda and the anonymous getter can both set the flag;
        // nothing in this call resets it.
        boolean[] unknown = {false};
        // Block view that only reads already loaded chunks and treats the rest as air.
        BlockGetter loadedGetter = new BlockGetter() {
            private LevelChunk chunk(BlockPos position) {
                if (level.m_151570_(position)) return null;
                // Shifting by 4 turns block coordinates into chunk coordinates and floors
                // negatives: x 37 gives chunk 2, x -1 gives chunk -1.
                LevelChunk found = level.m_7726_().m_7131_(position.m_123341_() >> 4, position.m_123343_() >> 4);
                if (found == null) unknown[0] = true;
                return found;
            }

            @Override public BlockState m_8055_(BlockPos position) {
                LevelChunk found = chunk(position);
                return found == null ? Blocks.f_50016_.m_49966_() : found.m_8055_(position);
            }

            @Override public FluidState m_6425_(BlockPos position) { return m_8055_(position).m_60819_(); }

            @Override public BlockEntity m_7702_(BlockPos position) {
                LevelChunk found = chunk(position);
                return found == null ? null : found.m_5685_(position, LevelChunk.EntityCreationType.CHECK);
            }

            @Override public int m_141928_() { return level.m_141928_(); }

            @Override public int m_141937_() { return level.m_141937_(); }
        };
        // Traversal stops at the first non-null value from the visitor; if every position returns
        // null, the fallback gives CLEAR.
        Result blockResult = BlockGetter.m_151361_(from, to, context,
                (ray, position) -> {
                    if (level.m_151570_(position)) return null; // positions outside the build height are skipped
                    LevelChunk chunk = level.m_7726_().m_7131_(position.m_123341_() >> 4, position.m_123343_() >> 4);
                    if (chunk == null) {
                        unknown[0] = true; return null;
                    }
                    BlockState state = chunk.m_8055_(position);
                    // The shape is built against loadedGetter, so any block reads it makes also
                    // stay within loaded chunks.
                    VoxelShape shape = ray.m_45694_(state, loadedGetter, position);
                    HitResult hit = shape.m_83220_(from, to, position);
                    // A position whose outline misses the segment returns null, so traversal moves
                    // on to the next block.
                    return hit != null && hit.m_6662_() == HitResult.Type.BLOCK ? Result.BLOCKED : null;
                }, ray -> Result.CLEAR);
        if (blockResult == Result.BLOCKED) return Result.BLOCKED;
        return unknown[0] ? Result.UNKNOWN : Result.CLEAR;
    }

    public static boolean blocks(Result result, boolean requireLoadedPath) {
        // BLOCKED always blocks and CLEAR never does; UNKNOWN blocks only when requireLoadedPath
        // is true.
        return result == Result.BLOCKED || requireLoadedPath && result == Result.UNKNOWN;
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }
}
