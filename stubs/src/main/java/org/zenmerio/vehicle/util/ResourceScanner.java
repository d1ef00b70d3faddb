// Stand-in for the vehicle mod's ResourceScanner (ywzj_vehicle): reads every JSON file under a resource folder, keyed by id.
package org.zenmerio.vehicle.util;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ResourceScanner {
    public static Map<ResourceLocation, JsonElement> scanDirectory(ResourceManager manager, String directory, Gson gson) {
        return scanDirectory(manager, FileToIdConverter.m_246568_(directory), gson, JsonElement.class);
    }

    public static Map<ResourceLocation, JsonElement> scanDirectory(ResourceManager manager, FileToIdConverter converter, Gson gson) {
        return scanDirectory(manager, converter, gson, JsonElement.class);
    }

    /** Files that fail to read or parse are skipped. */
    public static <T> Map<ResourceLocation, T> scanDirectory(ResourceManager manager, FileToIdConverter converter, Gson gson, Class<T> type) {
        Map<ResourceLocation, T> result = new HashMap<>();
        for (Map.Entry<ResourceLocation, Resource> entry : converter.m_214159_(manager).entrySet()) {
            ResourceLocation id = converter.m_245273_(entry.getKey());
            try (Reader reader = entry.getValue().m_215508_()) {
                T value = gson.fromJson(reader, type);
                if (value != null) result.put(id, value);
            } catch (IOException | JsonParseException | IllegalStateException ignored) {
                // skipped, as the vanilla JSON reload listeners do
            }
        }
        return result;
    }
}
