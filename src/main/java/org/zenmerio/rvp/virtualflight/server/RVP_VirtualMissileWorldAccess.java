/*
 * Checks whether a straight missile path between two points crosses a block or fluid, using a
 * block view that reads only chunks already loaded so the probe never loads terrain.
 * hasKnownObstacle builds the clip context and runs it against loadedTerrain; that view maps each
 * position to its chunk and answers block, fluid and block entity queries from it, with height
 * bounds taken from the level.
 */
package org.zenmerio.rvp.virtualflight.server;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class RVP_VirtualMissileWorldAccess {
    private static final double MAX_PROBE_DISTANCE = 64.0 * 64.0;

    private RVP_VirtualMissileWorldAccess() {}

    public static boolean hasKnownObstacle(Level level, Entity missile, Vec3 start, Vec3 end) {
        // Segments whose m_82557_ exceeds MAX_PROBE_DISTANCE squared are reported as blocked
        // without a ray test.
        if (start.m_82557_(end) > MAX_PROBE_DISTANCE * MAX_PROBE_DISTANCE) return true;
        ClipContext context = new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, missile);
        if (level instanceof ServerLevel serverLevel) {
            return loadedTerrain(serverLevel).m_45547_(context).m_6662_() != HitResult.Type.MISS;
        }
        // Levels that are not ServerLevel are never probed and always report a clear path.
        return false;
    }

    /** Block view that only reads chunks already loaded; unloaded or out-of-height positions read as air. */
    public static BlockGetter loadedTerrain(ServerLevel level) {
        return new BlockGetter() {
            // Block coordinates shift right by 4 to get chunk coordinates, e.g. x 37 gives chunk 2
            // and x -1 gives chunk -1.
            private LevelChunk chunkAt(BlockPos position) {
                return level.m_151570_(position) ? null
                        : level.m_7726_().m_7131_(position.m_123341_() >> 4, position.m_123343_() >> 4);
            }

            @Override
            public BlockState m_8055_(BlockPos position) {
                LevelChunk chunk = chunkAt(position);
                return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(position);
            }

            @Override
            public FluidState m_6425_(BlockPos position) {
                LevelChunk chunk = chunkAt(position);
                return chunk == null ? Fluids.f_76191_.m_76145_() : chunk.m_6425_(position);
            }

            @Override
            public BlockEntity m_7702_(BlockPos position) {
                LevelChunk chunk = chunkAt(position);
                // Without a loaded chunk there is no block entity, consistent with the position
                // reading as air.
                return chunk == null ? null : chunk.m_5685_(
                        position, LevelChunk.EntityCreationType.CHECK);
            }

            @Override
            public int m_141928_() { return level.m_141928_(); }

            @Override
            public int m_141937_() { return level.m_141937_(); }
        };
    }
}
