// Stand-in for Forge's GameData (host): fires registration, a RegisterEvent per registry on each mod's bus (vanilla's
// stand-in items registered first).
package net.minecraftforge.registries;

import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class GameData {
    /** Host side: call once after the mods are constructed. */
    public static void postRegisterEvents() {
        // Vanilla's items are in the item registry first, as after Minecraft's bootstrap.
        net.minecraft.world.item.Items.all().forEach(RegistryManager.ACTIVE.<net.minecraft.world.item.Item>getRegistry(
                new net.minecraft.resources.ResourceLocation("item"))::register);
        for (ForgeRegistry<?> registry : RegistryManager.ACTIVE.registries()) {
            for (FMLJavaModLoadingContext context : FMLJavaModLoadingContext.all()) {
                context.getModEventBus().post(new RegisterEvent(registry));
            }
        }
    }
}
