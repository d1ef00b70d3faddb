// Stand-in for Minecraft's RandomState (host): the world generator's noise state (the flat world needs none).
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }
}
