// Stand-in for Minecraft's WorldBorder (host): a square border centred on a point.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/**
 * Centre and size never change here, unlike Minecraft's border.
 */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    /** isWithinBounds */
    public boolean m_61937_(BlockPos pos) {
        double half = size / 2.0D;
        return pos.m_123341_() + 1 > centerX - half && pos.m_123341_() < centerX + half
                && pos.m_123343_() + 1 > centerZ - half && pos.m_123343_() < centerZ + half;
    }
}
