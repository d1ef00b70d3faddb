// Stand-in for Forge's FMLEnvironment (host): the process plays client and server in one, as single player does.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Writable here, whereas Forge's is final and fixed at launch.
     */
    public static Dist dist = Dist.CLIENT;
}
