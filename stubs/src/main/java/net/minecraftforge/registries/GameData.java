// Stand-in for Forge's GameData (host): fires registration, a RegisterEvent per registry on each mod's bus.
package net.minecraftforge.registries;

import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class GameData {
    /** Host side: call once after the mods are constructed. */
    public static void postRegisterEvents() {
        for (ForgeRegistry<?> registry : RegistryManager.ACTIVE.registries()) {
            for (FMLJavaModLoadingContext context : FMLJavaModLoadingContext.all()) {
                context.getModEventBus().post(new RegisterEvent(registry));
            }
        }
    }
}
