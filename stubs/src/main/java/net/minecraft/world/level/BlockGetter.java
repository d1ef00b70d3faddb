// Stand-in for Minecraft's BlockGetter (host): reads blocks, and walks and clips rays through them for real.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    /** getBlockEntity */
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);

    /** getFluidState */
    FluidState m_6425_(BlockPos pos);

    /** clip: the first block face the ray from the context's start to its end hits, or a miss at the end. */
    default BlockHitResult m_45547_(ClipContext context) {
        // Only block shapes are tested here, and the context's fluid mode is ignored; Minecraft's
        // clip also tests fluid shapes along the ray and keeps the nearer hit.
        return m_151361_(context.m_45702_(), context.m_45693_(), context, (ctx, pos) -> {
            BlockState state = m_8055_(pos);
            VoxelShape shape = ctx.m_45694_(state, this, pos);
            return shape.m_83220_(ctx.m_45702_(), ctx.m_45693_(), pos);
        }, ctx -> {
            Vec3 d = ctx.m_45702_().m_82546_(ctx.m_45693_());
            return BlockHitResult.m_82426_(ctx.m_45693_(), Direction.getNearest(d.f_82479_, d.f_82480_, d.f_82481_),
                    BlockPos.m_274446_(ctx.m_45693_()));
        });
    }

    /** traverseBlocks: visits each block the segment passes through, in order, until the visitor returns non-null. */
    static <T, C> T m_151361_(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> visitor, Function<C, T> onMiss) {
        if (from.equals(to)) {
            return onMiss.apply(context);
        }
        double x1 = Mth.m_14139_(-1.0E-7D, to.f_82479_, from.f_82479_);
        double y1 = Mth.m_14139_(-1.0E-7D, to.f_82480_, from.f_82480_);
        double z1 = Mth.m_14139_(-1.0E-7D, to.f_82481_, from.f_82481_);
        double x0 = Mth.m_14139_(-1.0E-7D, from.f_82479_, to.f_82479_);
        double y0 = Mth.m_14139_(-1.0E-7D, from.f_82480_, to.f_82480_);
        double z0 = Mth.m_14139_(-1.0E-7D, from.f_82481_, to.f_82481_);
        int bx = Mth.m_14107_(x0), by = Mth.m_14107_(y0), bz = Mth.m_14107_(z0);
        T first = visitor.apply(context, new BlockPos(bx, by, bz));
        if (first != null) {
            return first;
        }
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double tdy = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = tdx * (sx > 0 ? 1.0D - (x0 - Math.floor(x0)) : x0 - Math.floor(x0));
        double ty = tdy * (sy > 0 ? 1.0D - (y0 - Math.floor(y0)) : y0 - Math.floor(y0));
        double tz = tdz * (sz > 0 ? 1.0D - (z0 - Math.floor(z0)) : z0 - Math.floor(z0));
        while (tx <= 1.0D || ty <= 1.0D || tz <= 1.0D) {
            if (tx < ty) {
                if (tx < tz) {
                    bx += sx;
                    tx += tdx;
                } else {
                    bz += sz;
                    tz += tdz;
                }
            } else if (ty < tz) {
                by += sy;
                ty += tdy;
            } else {
                bz += sz;
                tz += tdz;
            }
            T result = visitor.apply(context, new BlockPos(bx, by, bz));
            if (result != null) {
                return result;
            }
        }
        return onMiss.apply(context);
    }
}
