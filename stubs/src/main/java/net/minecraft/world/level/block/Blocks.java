// Stand-in for Minecraft's Blocks (host): the few blocks the stand-in flat world is made of.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block AIR = new Block("minecraft:air", false);
    public static final Block STONE = new Block("minecraft:stone", true);
    public static final Block BEDROCK = new Block("minecraft:bedrock", true);
    public static final Block DIRT = new Block("minecraft:dirt", true);
    public static final Block GRASS_BLOCK = new Block("minecraft:grass_block", true);
}
