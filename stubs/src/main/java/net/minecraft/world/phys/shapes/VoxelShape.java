// Stand-in for Minecraft's VoxelShape (host): a block's collision boxes.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.List;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    public List<AABB> m_83299_() {
        return boxes;
    }

    /** clip: the nearest face of the shape, placed at pos, that the segment enters; null if none. */
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        double best = Double.MAX_VALUE;
        int bestAxis = -1;
        for (AABB box : boxes) {
            int[] axis = {-1};
            double t = box.m_82383_(Vec3.m_82528_(pos)).entry(from, to, axis);
            if (t >= 0.0D && t < best) {
                best = t;
                bestAxis = axis[0];
            }
        }
        if (bestAxis < 0) {
            return null;
        }
        Vec3 d = to.m_82546_(from);
        Direction face = switch (bestAxis) {
            case 0 -> d.f_82479_ > 0 ? Direction.WEST : Direction.EAST;
            case 1 -> d.f_82480_ > 0 ? Direction.DOWN : Direction.UP;
            default -> d.f_82481_ > 0 ? Direction.NORTH : Direction.SOUTH;
        };
        // Inside is always false here, unlike Minecraft, whose clip returns an inside hit just
        // past the start when the segment begins within the shape.
        return new BlockHitResult(from.m_165921_(to, best), face, pos, false);
    }
}
