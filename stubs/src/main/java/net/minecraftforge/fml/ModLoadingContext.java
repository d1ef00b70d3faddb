// Stand-in for Forge's ModLoadingContext (host): config registration for the mod being loaded.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        // Fails with NullPointerException until the host calls
        // FMLJavaModLoadingContext.setCurrent, whereas Forge registers the config on its active
        // mod container.
        FMLJavaModLoadingContext.get().registerConfig(type, spec);
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        FMLJavaModLoadingContext.get().registerConfig(type, spec, fileName);
    }
}
