/*
 * Holds the client's one tuning registry and view state, and keeps the local preset file in step
 * with the registry. At client setup the modules are gathered by posting a registration event that
 * carries the registry, and the preset is then loaded over their defaults. Both load and save end
 * by storing the registry's snapshot in saved, so hasUnsavedChanges compares the live overrides
 * with what was last read or written. Every load rewrites startupMessage, whether the file was
 * missing, applied, partly refused or unreadable.
 */
package org.zenmerio.rvp.client.tuning;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's tuning panel state: the registry the modules join at client setup, the panel's
 * remembered view, and the local preset config/ywzj_rvp-tuning-client.json (a flat JSON object of
 * "module/group/option" keys to the overridden values), loaded at setup and written on save.
 */
@Mod.EventBusSubscriber(modid = "ywzj_rvp", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RVP_TuningClient {
    public static final String FILE_NAME = "ywzj_rvp-tuning-client.json";
    private static final Logger LOG = LoggerFactory.getLogger("ywzj_rvp/tuning");
    private static final RVP_TuningRegistry REGISTRY = new RVP_TuningRegistry();
    private static final RVP_TuningViewState VIEW_STATE = new RVP_TuningViewState();
    /** The overrides as last loaded or saved, to tell unsaved changes. */
    private static Map<String, Double> saved = Map.of();
    /**
     * Only the text before any load; load replaces it on every path.
     */
    private static String startupMessage = "使用默认值。";

    private RVP_TuningClient() {
    }

    /** The modules register on the mod bus, then the local preset is applied over their defaults. */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Posting before load means every module's options are registered when the preset's keys
        // are resolved; restore skips keys of modules that are not registered yet.
        FMLJavaModLoadingContext.get().getModEventBus().post(new RVP_RegisterTuningModulesEvent(REGISTRY));
        load();
    }

    public static RVP_TuningRegistry registry() {
        return REGISTRY;
    }

    public static RVP_TuningViewState viewState() {
        return VIEW_STATE;
    }

    /** What loading the preset gave, shown when the panel opens. */
    public static String startupMessage() {
        return startupMessage;
    }

    public static Logger log() {
        return LOG;
    }

    public static boolean hasUnsavedChanges() {
        // Map equality ignores key order, so only the set of overridden keys and their values
        // decide the result.
        return !REGISTRY.snapshot().equals(saved);
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /** Applies the preset file; a missing file keeps the defaults, a broken one is reported and skipped. */
    public static void load() {
        Path file = file();
        try {
            if (!Files.exists(file)) {
                startupMessage = "未找到本地预设，使用默认值。";
            } else {
                // A file whose top level is not a JSON object makes getAsJsonObject throw
                // IllegalStateException, and malformed text makes the parser throw; the
                // RuntimeException branch below catches both.
                JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                Map<String, Double> values = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    // Strings, booleans, nulls and nested values are dropped here without a
                    // report, so they never show up in the refused list.
                    if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isNumber()) {
                        values.put(entry.getKey(), entry.getValue().getAsDouble());
                    }
                }
                // restore resets every option first, so any option the file leaves out goes back
                // to its default.
                List<String> refused = REGISTRY.restore(values);
                // A file with three numeric entries that are all accepted reports a count of 3. If
                // any key is refused, the message names the refused keys, joined by the
                // enumeration comma, instead of giving the count.
                startupMessage = refused.isEmpty() ? "已载入本地预设：" + values.size() + "项。"
                        : "已载入本地预设；以下数值未应用：" + String.join("、", refused);
                LOG.info("PRESET_LOADED file=" + file + " values=" + values + " refused=" + refused);
            }
        } catch (IOException | RuntimeException failure) {
            // A parse or read failure happens before restore, so the registry keeps the overrides
            // it already had.
            startupMessage = "本地预设读取失败，使用默认值：" + failure.getMessage();
            LOG.error("PRESET_LOAD_FAILED file=" + file, failure);
        }
        // Runs after success and failure alike, so the panel always opens with no unsaved changes.
        saved = REGISTRY.snapshot();
    }

    /** Writes the current overrides; from then on they are the saved state. */
    public static void save() throws IOException {
        Map<String, Double> values = REGISTRY.snapshot();
        JsonObject json = new JsonObject();
        // Each override becomes a numeric property, in snapshot order.
        values.forEach(json::addProperty);
        Path file = file();
        // The write comes before saved is updated, so an IOException thrown to the caller leaves
        // the changes still counted as unsaved.
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json), StandardCharsets.UTF_8);
        saved = values;
        LOG.info("PRESET_SAVED file=" + file + " values=" + values);
    }
}
