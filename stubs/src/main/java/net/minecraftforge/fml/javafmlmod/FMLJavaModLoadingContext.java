// Stand-in for Forge's FMLJavaModLoadingContext (host): the loading mod's event bus and config registration.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current;
    private final String modId;
    private final IEventBus modEventBus;

    public FMLJavaModLoadingContext(String modId) {
        this.modId = modId;
        this.modEventBus = new EventBus("MOD:" + modId);
    }

    public static FMLJavaModLoadingContext get() {
        return current;
    }

    /** Host side: makes this the context of the mod being loaded. */
    public static void setCurrent(FMLJavaModLoadingContext context) {
        current = context;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
