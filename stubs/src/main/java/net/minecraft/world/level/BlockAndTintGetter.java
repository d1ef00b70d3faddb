// Stand-in for Minecraft's BlockAndTintGetter (host): blocks plus their light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    /** getLightEngine */
    LevelLightEngine m_5518_();

    /** getBrightness */
    int m_45517_(LightLayer layer, BlockPos pos);
}
