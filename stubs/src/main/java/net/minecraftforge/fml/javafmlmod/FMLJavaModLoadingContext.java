// Stand-in for Forge's FMLJavaModLoadingContext (host): the loading mod's event bus and config registration.
package net.minecraftforge.fml.javafmlmod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

public class FMLJavaModLoadingContext {
    private static final Map<String, FMLJavaModLoadingContext> ALL = new LinkedHashMap<>();
    private static FMLJavaModLoadingContext current;
    private final String modId;
    private final IEventBus modEventBus;

    public FMLJavaModLoadingContext(String modId) {
        this.modId = modId;
        this.modEventBus = new EventBus("MOD:" + modId);
        synchronized (ALL) {
            // A second context with the same mod id replaces the first for byModId and all; Forge
            // keeps no such table.
            ALL.put(modId, this);
        }
    }

    /** Every context the host made, one per loaded mod, in loading order. */
    public static List<FMLJavaModLoadingContext> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL.values());
        }
    }

    public static FMLJavaModLoadingContext byModId(String modId) {
        synchronized (ALL) {
            return ALL.get(modId);
        }
    }

    public static FMLJavaModLoadingContext get() {
        // This is null until the host calls setCurrent, whereas Forge returns the context of the
        // mod container now loading.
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

    /** Records the config; ConfigTracker.INSTANCE.loadConfigs(type, dir) loads it later. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        ConfigTracker.INSTANCE.trackConfig(new ModConfig(type, spec, modId));
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ConfigTracker.INSTANCE.trackConfig(new ModConfig(type, spec, modId, fileName));
    }
}
