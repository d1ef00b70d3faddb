// Stand-in for Forge's ConfigTracker (host): records each registered config and loads it from its toml file.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new ArrayList<>();

    public synchronized void trackConfig(ModConfig config) {
        for (ModConfig known : configs) {
            if (known.getFileName().equals(config.getFileName())) {
                throw new IllegalStateException("Config file " + config.getFileName() + " is registered twice");
            }
        }
        configs.add(config);
    }

    public synchronized List<ModConfig> configs() {
        return Collections.unmodifiableList(new ArrayList<>(configs));
    }

    /** Loads (or reloads) every recorded config of this type from dir/fileName: a missing file is written with
     * the defaults, an edited one is read back with wrong or out-of-range values corrected (and saved).
     * Posts ModConfigEvent.Loading, or Reloading on later loads, on the owning mod's bus. */
    public void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig config : configs()) {
            if (config.getType() == type) {
                load(config, dir);
            }
        }
    }

    private void load(ModConfig config, Path dir) {
        Path file = dir.resolve(config.getFileName());
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        boolean existed = Files.exists(file);
        CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build();
        if (existed) {
            data.load();
        }
        int corrected = config.getSpec().correct(data);
        if (!existed || corrected > 0) {
            data.save();
        }
        // Reloading is posted whenever a config is loaded a second time. Forge instead posts
        // Loading each time it opens a config, and posts Reloading only when its file watcher sees
        // the file edited. This stub sets up no watcher, so file edits show only on the next
        // loadConfigs call.
        boolean reload = config.getConfigData() != null;
        config.setConfigData(data);
        FMLJavaModLoadingContext context = FMLJavaModLoadingContext.byModId(config.getModId());
        if (context != null) {
            context.getModEventBus().post(reload ? new ModConfigEvent.Reloading(config) : new ModConfigEvent.Loading(config));
        }
    }
}
