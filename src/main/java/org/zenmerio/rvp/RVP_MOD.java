package org.zenmerio.rvp;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.zenmerio.rvp.network.RVP_Network;

/**
 * The mod's start: Forge constructs it with the mod's loading context and registers what the
 * mod needs on the mod event bus.
 */
@Mod(RVP_MOD.MOD_ID)
public class RVP_MOD {
    public static final String MOD_ID = "ywzj_rvp";

    public RVP_MOD(FMLJavaModLoadingContext context) {
        RVP_Network.register();
    }

    /** An id in this mod's namespace, e.g. modLocation("main") gives ywzj_rvp:main. */
    public static ResourceLocation modLocation(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /** An id written as "namespace:path". */
    public static ResourceLocation resourceLocation(String id) {
        return new ResourceLocation(id);
    }
}
