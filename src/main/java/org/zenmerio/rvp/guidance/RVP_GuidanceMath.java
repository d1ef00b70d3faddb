/*
 * Terrain-relative checks used by guidance to filter targets by height and to detect entities
 * close to the ground. Both skip terrain when RVP_VirtualMissileTargets reports that an entity
 * ignores terrain height. They then fall back to level heightmap and block state lookups.
 */
package org.zenmerio.rvp.guidance;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;
import org.zenmerio.rvp.virtualflight.server.RVP_VirtualMissileTargets;

public final class RVP_GuidanceMath {
    private RVP_GuidanceMath() {
    }

    /**
     * A positive minAltitude needs height at or above it; a negative one needs height at or below
     * its magnitude, e.g. -50 passes up to 50. Zero or a null target always passes.
     */
    public static boolean isTargetPassAltFilter(Entity target, float minAltitude) {
        if (RVP_VirtualMissileTargets.ignoresTerrainHeight(target)) {
            return true;
        }
        if (target == null || minAltitude == 0.0F) {
            return true;
        }
        // When m_5776_() is true, a finite height from RVP_ClientActionsAccess replaces the local
        // heightmap lookup.
        if (target.m_9236_().m_5776_()) {
            double authoritativeHeight = RVP_ClientActionsAccess.remoteVehicleTargetHeight(target);
            if (Double.isFinite(authoritativeHeight)) {
                return minAltitude > 0.0F
                    ? authoritativeHeight >= minAltitude
                    : authoritativeHeight <= -minAltitude;
            }
        }

        // A target in an unloaded position always fails the filter rather than being measured
        // against missing terrain.
        if (!target.m_9236_().m_46805_(target.m_20183_())) {
            return false;
        }

        int groundY = target.m_9236_().m_6924_(
            Heightmap.Types.MOTION_BLOCKING,
            target.m_146903_(),
            target.m_146907_()
        );
        double height = target.m_20186_() - (double) groundY;
        return minAltitude > 0.0F ? height >= minAltitude : height <= -minAltitude;
    }

    /**
     * A true m_20096_() flag alone counts as near ground; otherwise blockCount blocks are scanned
     * straight down, so 0 or less finds nothing.
     */
    public static boolean isEntityNearGroundBlocks(Entity entity, int blockCount) {
        if (entity == null || !entity.m_6084_()) {
            return false;
        }
        if (RVP_VirtualMissileTargets.ignoresTerrainHeight(entity)) {
            return false;
        }
        if (entity.m_20096_()) {
            return true;
        }
        if (blockCount <= 0) {
            return false;
        }

        Level level = entity.m_9236_();
        // The foot position is rounded by adding 0.5 before flooring; with blockCount 3 the blocks
        // at footY, footY - 1 and footY - 2 are checked, and the first whose m_60795_() is false
        // returns true.
        int footX = Mth.m_14107_(entity.m_20185_() + 0.5D);
        int footY = Mth.m_14107_(entity.m_20186_() + 0.5D);
        int footZ = Mth.m_14107_(entity.m_20189_() + 0.5D);
        BlockPos.MutableBlockPos checkPos = new BlockPos.MutableBlockPos();
        for (int depth = 0; depth < blockCount; ++depth) {
            checkPos.m_122178_(footX, footY - depth, footZ);
            if (!level.m_8055_(checkPos).m_60795_()) {
                return true;
            }
        }
        return false;
    }
}
