// Stand-in for Forge's ModList (host): which mods are loaded (the ones the host made a loading context for).
package net.minecraftforge.fml;

import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return "minecraft".equals(modId) || "forge".equals(modId) || FMLJavaModLoadingContext.byModId(modId) != null;
    }
}
