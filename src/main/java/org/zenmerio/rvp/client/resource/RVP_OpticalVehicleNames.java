/*
 * Builds English display names for vehicles. The prepare step reads every lang/en_us.json and
 * keeps only "entity." and "ui.rvp.optical.name." keys. The apply step swaps that map in, and
 * name() resolves a vehicle through several fallbacks. Only English files are read, so names come
 * out the same whatever the client language is.
 */
package org.zenmerio.rvp.client.resource;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public final class RVP_OpticalVehicleNames extends SimplePreparableReloadListener<Map<String, String>> {
    public static final RVP_OpticalVehicleNames INSTANCE = new RVP_OpticalVehicleNames();
    private Map<String, String> names = Map.of();

    private RVP_OpticalVehicleNames() {
    }

    @Override
    protected Map<String, String> m_5944_(ResourceManager resources, ProfilerFiller profiler) {
        Map<String, String> english = new HashMap<>();
        resources.m_214160_("lang",
                id -> id.m_135815_().equals("lang/en_us.json")).forEach((id, stack) -> {
            // The resources in a stack are read in order, so a later resource overwrites an
            // earlier one with the same key.
            for (Resource resource : stack) {
                try (InputStream input = resource.m_215507_()) {
                    Language.m_128108_(input, (key, text) -> {
                        if (key.startsWith("entity.") || key.startsWith("ui.rvp.optical.name.")) {
                            english.put(key, text);
                        }
                    });
                } catch (IOException | JsonParseException exception) {
                    // An unreadable or malformed file is logged and skipped, and the names from
                    // other files are kept.
                    LogUtils.getLogger().warn("Could not read English vehicle names from {}", id, exception);
                }
            }
        });
        return Map.copyOf(english);
    }

    @Override
    protected void m_5787_(Map<String, String> names, ResourceManager resources,
                           ProfilerFiller profiler) {
        this.names = names;
    }

    public static String name(AbstractVehicle vehicle) {
        ResourceLocation id = vehicle.getVehicleId();
        // For example, an id of ns:tank/t90 gives entity.ns.tank.t90, because slashes become dots.
        String key = "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        Map<String, String> english = INSTANCE.names;
        // An optical-specific override key such as ui.rvp.optical.name.entity.ns.tank.t90 wins
        // over the plain entity key.
        String named = english.getOrDefault("ui.rvp.optical.name." + key, english.get(key));
        if (named != null) {
            return named;
        }

        Component name = vehicle.m_7755_();
        if (name != null && name.m_214077_() instanceof TranslatableContents translated) {
            String label = english.get(translated.m_237508_());
            // The display name's translation key is used only when English text exists for it and
            // the key is not under entity.ywzj_vehicle.
            if (label != null && !translated.m_237508_().startsWith("entity.ywzj_vehicle.")) {
                return label;
            }
        }
        // Last resort: the id path with underscores turned into spaces and upper-cased, so
        // tank/t90_mk2 becomes TANK/T90 MK2 (the slash stays).
        return id.m_135815_().replace('_', ' ').toUpperCase(Locale.ROOT);
    }
}
