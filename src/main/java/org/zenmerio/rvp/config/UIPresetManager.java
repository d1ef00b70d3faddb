/*
 * Loads the UI preset JSON objects from the ui_presets folder and hands them out by id. get finds
 * nothing until load has run, and each load replaces the whole set with a new immutable snapshot.
 */
package org.zenmerio.rvp.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.util.ResourceScanner;

/**
 * UI presets by id, read from the ui_presets/ folder of the packs (e.g. ns:ui_presets/tank.json is
 * ns:tank). A vehicle names its preset with ui_preset (VehicleUIPresetCache).
 */
public final class UIPresetManager {
    /**
     * Empty until the first load; each load drops every preset from the previous one.
     */
    private static volatile Map<ResourceLocation, JsonObject> PRESETS = Map.of();

    private UIPresetManager() {
    }

    /** Replaces every preset; files that are not JSON objects are skipped. */
    public static void load(ResourceManager resourceManager) {
        Map<ResourceLocation, JsonObject> loaded = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry
                : ResourceScanner.scanDirectory(resourceManager, "ui_presets", GsonUtil.GSON).entrySet()) {
            if (entry.getValue().isJsonObject()) loaded.put(entry.getKey(), entry.getValue().getAsJsonObject());
        }
        PRESETS = Map.copyOf(loaded);
    }

    /** The preset a ui_preset value names ("ns:id"), or null. */
    @Nullable
    public static JsonObject get(@Nullable String preset) {
        // Null or blank names return null without building an id. Any other string is turned into
        // the id that is looked up, and the null guard also protects the immutable map, which
        // throws on a null key.
        ResourceLocation id = preset == null || preset.isBlank() ? null : ResourceLocation.m_135820_(preset);
        return id == null ? null : PRESETS.get(id);
    }
}
