// Stand-in for Minecraft's DimensionType (host): a dimension's traits (only the sky light flag is used).
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_223549_) {
}
