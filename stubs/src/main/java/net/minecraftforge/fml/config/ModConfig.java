// Stand-in for Forge's ModConfig (host): one registered config of a mod, its file name and loaded data.
package net.minecraftforge.fml.config;

import java.util.Locale;

import com.electronwill.nightconfig.core.CommentedConfig;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private final String fileName;
    private CommentedConfig configData;

    /**
     * Takes the mod id where Forge takes the mod's container, and unlike Forge's constructor it
     * does not register the new config with the config tracker.
     */
    public ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this(type, spec, modId, modId + "-" + type.extension() + ".toml");
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    public String getFileName() {
        return fileName;
    }

    public CommentedConfig getConfigData() {
        return configData;
    }

    public void setConfigData(CommentedConfig configData) {
        this.configData = configData;
        spec.setConfig(configData);
    }
}
