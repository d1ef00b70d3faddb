/*
 * Loads every JSON file under gunner_profiles on each data pack reload and serves the results by
 * id string. Forge's reload event registers reloadFrom, which scans the directory and passes the
 * file map to apply. apply parses each file into a profile, swaps in the whole new map and then
 * raises the generation. Readers call normalizeProfileId and then getProfile, which never returns
 * null. Only apply replaces the map and raises the generation, and both fields are volatile, so
 * readers on other threads only ever see a finished map.
 */
package org.zenmerio.rvp.entity.gunner.ai.profile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.zenmerio.rvp.entity.gunner.behavior.api.RVP_IGunnerBehavior;
import org.zenmerio.rvp.entity.gunner.behavior.runtime.RVP_GunnerBehaviorRegistry;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.util.ResourceScanner;

/**
 * The gunner profiles of the data packs (gunner_profiles/), read again on every data pack reload.
 * Each reload raises the generation, so what was built from an older profile can tell it is stale.
 * A profile's "behaviors" list names each behaviour by type ("rvp:primary_targeting"), with an
 * instance "id" (the type path when left out), a "priority" and a "config" object of tuning keys
 * laid over the profile's own; an entry the catalogue refuses is left out with a log line.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GunnerProfileManager {
    public static final GunnerProfileManager INSTANCE = new GunnerProfileManager();
    public static final String DIRECTORY = "gunner_profiles";
    public static final String DEFAULT_PROFILE_ID = "ywzj_rvp:default";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Replaced as a whole by apply and never changed in place, since Map.copyOf gives an
     * unmodifiable map. It starts empty, so lookups made before the first reload fall back to
     * GunnerProfile.DEFAULT.
     */
    private volatile Map<String, GunnerProfile> profiles = Map.of();
    private volatile long generation;

    private GunnerProfileManager() {
    }

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        event.addListener((ResourceManagerReloadListener) INSTANCE::reloadFrom);
    }

    public void reloadFrom(@Nullable ResourceManager resourceManager) {
        // A null manager leaves the current profiles and generation as they are.
        if (resourceManager == null) return;
        apply(ResourceScanner.scanDirectory(resourceManager, DIRECTORY, GsonUtil.GSON));
    }

    /** Replaces every profile; a file that is no JSON object is skipped with a log line. */
    public void apply(Map<ResourceLocation, JsonElement> files) {
        // Built fresh on every call, so a profile whose file has gone from the packs no longer
        // exists after the reload.
        Map<String, GunnerProfile> loaded = new HashMap<>();
        // Sorted, so the log reads the same on every reload.
        new TreeMap<>(files).forEach((id, json) -> {
            if (!json.isJsonObject()) {
                LOGGER.warn("[RVP] Skipped gunner profile {}: not a JSON object", id);
                return;
            }
            // Keyed by id.toString(), the namespaced form that normalizeProfileId produces.
            loaded.put(id.toString(), parse(id, json.getAsJsonObject()));
        });
        // The map is published before the generation is raised, so a thread that reads the new
        // generation and then the map gets the new profiles.
        this.profiles = Map.copyOf(loaded);
        this.generation++;
        LOGGER.info("[RVP] Loaded {} gunner profiles", loaded.size());
    }

    private static GunnerProfile parse(ResourceLocation id, JsonObject json) {
        // Every file starts from the built-in GunnerProfile.DEFAULT, not from a loaded
        // ywzj_rvp:default, so values set in that file do not carry over into other profiles.
        GunnerProfile profile = GunnerProfile.DEFAULT.withOverrides(id, json,
                warning -> LOGGER.warn("[RVP] Gunner profile {}: ignored {}", id, warning));
        List<RVP_IGunnerBehavior> behaviors = new ArrayList<>();
        // A missing or non-array behaviors value gives no behaviours and no warning.
        JsonArray entries = json.has("behaviors") && json.get("behaviors").isJsonArray()
                ? json.getAsJsonArray("behaviors") : new JsonArray();
        for (JsonElement element : entries) {
            try {
                // A failure while parsing this entry, or an exception from the registry's create,
                // is a RuntimeException that the catch below turns into an error line; the other
                // entries still load.
                JsonObject entry = GsonHelper.m_13918_(element, "behavior");
                ResourceLocation type = new ResourceLocation(GsonHelper.m_13851_(entry, "type", ""));
                String instanceId = GsonHelper.m_13851_(entry, "id", type.m_135815_());
                int priority = GsonHelper.m_13824_(entry, "priority", 0);
                JsonObject overrides = entry.has("config") ? GsonHelper.m_13918_(entry.get("config"), "config") : new JsonObject();
                // The config is laid over the profile that already carries this file's overrides,
                // so a behaviour sees the file's values unless its config changes them. Its config
                // may also change faction and driver_ai for that behaviour alone.
                GunnerProfile config = profile.withOverrides(profile.getId(), overrides,
                        warning -> LOGGER.warn("[RVP] Gunner profile {} behaviour {}: ignored {}", id, instanceId, warning));
                // Behaviours are kept in file order; the priority is passed on but not used for
                // sorting here.
                behaviors.add(RVP_GunnerBehaviorRegistry.create(type, instanceId, priority, config));
            } catch (RuntimeException e) {
                LOGGER.error("[RVP] Gunner profile {}: refused behaviour {}: {}", id, element, e.getMessage());
            }
        }
        return profile.withBehaviors(behaviors);
    }

    /** Raised by every reload. */
    public long getGeneration() {
        return this.generation;
    }

    /** The profile of the id; the default profile for an unknown id, the built-in one without data. */
    public GunnerProfile getProfile(String id) {
        // The lookup is exact and case-sensitive, so callers should pass an id from
        // normalizeProfileId. For example, an unloaded "ywzj_rvp:tank" gives the loaded
        // ywzj_rvp:default, or GunnerProfile.DEFAULT when no such file exists.
        GunnerProfile profile = this.profiles.get(id);
        if (profile == null) {
            profile = this.profiles.get(DEFAULT_PROFILE_ID);
        }
        return profile == null ? GunnerProfile.DEFAULT : profile;
    }

    /** Lower case, trimmed, in this mod's namespace when it names none; the default id when blank. */
    public String normalizeProfileId(@Nullable String id) {
        if (id == null || id.isBlank()) {
            return DEFAULT_PROFILE_ID;
        }
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        // " Tank " becomes ywzj_rvp:tank and "Other:Heli" becomes other:heli; the characters
        // themselves are not checked.
        return normalized.indexOf(':') < 0 ? "ywzj_rvp:" + normalized : normalized;
    }
}
