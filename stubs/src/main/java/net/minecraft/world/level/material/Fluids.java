// Stand-in for Minecraft's Fluids (host): only the empty fluid; the flat world holds none.
package net.minecraft.world.level.material;

public class Fluids {
    /** EMPTY */
    public static final Fluid f_76191_ = new Fluid();
}
