// Stand-in for Minecraft's LightTexture (host): light level to brightness.
package net.minecraft.client.renderer;

import net.minecraft.world.level.dimension.DimensionType;

public class LightTexture {
    /** getBrightness: level/15 bent by f/(4-3f); a zero ambient light is assumed */
    public static float m_234316_(DimensionType type, int light) {
        float f = light / 15.0F;
        return f / (4.0F - 3.0F * f);
    }
}
