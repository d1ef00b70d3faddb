// Stand-in for Minecraft's Heightmap (host): the kinds of column height a level answers.
package net.minecraft.world.level.levelgen;

/**
 * Lacks WORLD_SURFACE_WG and OCEAN_FLOOR_WG.
 */
public class Heightmap {
    public enum Types { WORLD_SURFACE, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }
}
