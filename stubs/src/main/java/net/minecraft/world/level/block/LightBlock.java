// Stand-in for Minecraft's LightBlock (host): the invisible light source block, light level 0 to 15.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LightBlock extends Block {
    public static final IntegerProperty f_153657_ = IntegerProperty.m_61631_("level", 0, 15);

    public LightBlock(String name) {
        super(name, false);
        // Only the level property is set here; Minecraft's light block also has a waterlogged
        // property.
        m_49959_(m_49966_().m_61124_(f_153657_, 15));
    }
}
