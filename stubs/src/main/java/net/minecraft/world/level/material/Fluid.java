// Stand-in for Minecraft's Fluid (host): a fluid kind and its default state.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    /** defaultFluidState */
    public final FluidState m_76145_() {
        return defaultState;
    }
}
