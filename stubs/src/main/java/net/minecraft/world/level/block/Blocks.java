// Stand-in for Minecraft's Blocks (host): the few blocks the stand-in flat world is made of.
package net.minecraft.world.level.block;

import java.util.List;

public class Blocks {
    public static final Block AIR = new Block("minecraft:air", false);
    public static final Block STONE = new Block("minecraft:stone", true);
    public static final Block BEDROCK = new Block("minecraft:bedrock", true);
    public static final Block DIRT = new Block("minecraft:dirt", true);
    public static final Block GRASS_BLOCK = new Block("minecraft:grass_block", true);
    public static final Block LIGHT = new LightBlock("minecraft:light");
    /** AIR */
    public static final Block f_50016_ = AIR;
    /** LIGHT */
    public static final Block f_152480_ = LIGHT;

    /** Host side: every stand-in block, for the block registry. */
    public static List<Block> all() {
        return List.of(AIR, STONE, BEDROCK, DIRT, GRASS_BLOCK, LIGHT);
    }
}
