package org.zenmerio.rvp.util;

import java.util.function.DoubleSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Visibility range for remotely controlled vehicles. Going beyond the view distance needs the
 * client's request and either singleplayer or the server's permission; without that permission
 * only vehicles high above the ground stay visible beyond it.
 */
public record RVP_RemoteVehicleViewPolicy(boolean allowBeyondViewDistance, int viewDistanceChunks) {
    /**
     * By default vehicles are shown only within view distance, capped at 32 chunks.
     */
    public static final RVP_RemoteVehicleViewPolicy DEFAULT = new RVP_RemoteVehicleViewPolicy(false, 32);

    /** A vehicle more than this many blocks above the ground of its column counts as airborne. */
    private static final double LOW_VEHICLE_HEIGHT = 25.0;

    /**
     * Only 2..32 chunks is accepted. forConnection clamps its inputs first, so it never throws.
     */
    public RVP_RemoteVehicleViewPolicy {
        if (viewDistanceChunks < 2 || viewDistanceChunks > 32) {
            throw new IllegalArgumentException("Vehicle view distance must be within 2..32 chunks");
        }
    }

    public static RVP_RemoteVehicleViewPolicy forConnection(boolean dedicatedServer, boolean published,
                                                            boolean serverAllowsBeyond,
                                                            boolean clientRequestsBeyond,
                                                            int serverViewDistanceChunks,
                                                            int clientViewDistanceChunks) {
        // Local singleplayer means not a dedicated server and not published.
        boolean localSingleplayer = !dedicatedServer && !published;
        // The smaller of the clamped distances applies. For example, server 40 and client 10 give
        // 32 and 10, so 10 is used.
        int effectiveDistance = Math.min(clampChunks(serverViewDistanceChunks),
                clampChunks(clientViewDistanceChunks));
        boolean allowBeyond = clientRequestsBeyond && (localSingleplayer || serverAllowsBeyond);
        return new RVP_RemoteVehicleViewPolicy(allowBeyond, effectiveDistance);
    }

    public boolean allowsDistance(double horizontalDistanceSquared, int clientChunks,
                                  boolean clientRequestsBeyond, DoubleSupplier heightAboveGround) {
        // NaN, infinite or negative distances are never visible.
        if (!Double.isFinite(horizontalDistanceSquared) || horizontalDistanceSquared < 0.0D) return false;
        int effectiveChunks = Math.min(this.viewDistanceChunks, clampChunks(clientChunks));
        // One chunk is 16 blocks. For example, 10 chunks give a radius of 160 and a limit of 25600
        // squared.
        double radius = effectiveChunks * 16.0D;
        if (horizontalDistanceSquared <= radius * radius) return true;

        // The heightmap is consulted only after the ordinary view-distance case has been excluded.
        if (!clientRequestsBeyond) return false;
        if (allowBeyondViewDistance) return true;
        // The height supplier is evaluated only here, for vehicles beyond view distance without
        // permission.
        double height = heightAboveGround.getAsDouble();
        return Double.isFinite(height) && height > LOW_VEHICLE_HEIGHT;
    }

    public static double heightAboveGround(Entity vehicle) {
        Level level = vehicle.m_9236_();
        BlockPos column = vehicle.m_20183_();
        // An unloaded column yields NaN, which allowsDistance treats as not visible.
        if (!level.m_46805_(column)) return Double.NaN;
        double surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, column.m_123341_(), column.m_123343_());
        // A vehicle below the surface counts as height 0.
        return Math.max(0.0D, vehicle.m_20186_() - surfaceY);
    }

    private static int clampChunks(int radius) {
        return Math.max(2, Math.min(32, radius));
    }
}
