/*
 * Picks a detail level for a vehicle display by camera distance. select loads a display's levels
 * on first use through load: load reads display/vehicle/<path>.json, parse reads the rvp_lod array
 * and builds each level's model, and the result is cached sorted by distance. A missing file or a
 * read failure caches an empty list, so nothing is retried until clearCache.
 */
package org.zenmerio.rvp.client.render;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.GsonHelper;

import org.slf4j.Logger;
import org.zenmerio.rvp.client.resource.vehicle.RVP_BedrockBackend;
import org.zenmerio.rvp.client.resource.vehicle.RVP_VehicleModelFactory;
import org.zenmerio.vehicle.client.resource.ClientAssetsManager;
import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplay;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleBedrockModel;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;

/**
 * Lighter models a vehicle display swaps in with distance, from its display JSON:
 * <pre>"rvp_lod": [{"distance": 128, "model": "ns:tank_lod1"}, {"distance": 384, "model": "ns:tank_lod2"}]</pre>
 * Each level applies from its distance outward; a display's levels are read and built on first
 * use (models the vehicle mod has not loaded are read from models/bedrock) and kept until the next
 * resource reload.
 */
public final class RVP_LodModelManager {
    public static final String FIELD = "rvp_lod";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Holds empty lists as well as filled ones, so a display without levels is read only once per
     * reload.
     */
    private static final Map<ResourceLocation, List<Level>> LEVELS = new ConcurrentHashMap<>();

    private RVP_LodModelManager() {
    }

    /** One detail level: its model applies from distance blocks outward. */
    record Level(double distance, VehicleBedrockModel model) {
    }

    /** The model to draw the display with at this camera distance; the full model when no level applies. */
    public static VehicleBedrockModel select(BaseDisplay display, VehicleBedrockModel full, double distance) {
        if (display == null || display.getDisplayId() == null) {
            return full;
        }
        VehicleBedrockModel chosen = full;
        // The levels are sorted ascending, so the last match is the farthest level that applies.
        // With levels at 128 and 384, a distance of 100 keeps the full model, 200 picks lod1 and
        // 400 picks lod2.
        for (Level level : LEVELS.computeIfAbsent(display.getDisplayId(), RVP_LodModelManager::load)) {
            if (distance >= level.distance()) {
                chosen = level.model();
            }
        }
        return chosen;
    }

    private static List<Level> load(ResourceLocation displayId) {
        // For example, ns:tank maps to ns:display/vehicle/tank.json.
        ResourceLocation file = displayId.m_247266_(path -> "display/vehicle/" + path + ".json");
        Resource resource = Minecraft.m_91087_().m_91098_().m_213713_(file).orElse(null);
        if (resource == null) {
            return List.of();
        }
        try (Reader reader = resource.m_215508_()) {
            JsonElement root = JsonParser.parseReader(reader);
            return root.isJsonObject() ? parse(root.getAsJsonObject()) : List.of();
        } catch (Exception e) {
            LOGGER.warn("[RVP] 读取载具 LOD 失败: {}", file, e);
            return List.of();
        }
    }

    /** Levels sorted by distance; entries without a known model or a positive distance are left out. */
    static List<Level> parse(JsonObject root) {
        if (!root.has(FIELD) || !root.get(FIELD).isJsonArray()) {
            return List.of();
        }
        List<Level> levels = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray(FIELD)) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            // A missing distance falls back to 0, and the test below drops it. The negated test
            // !(distance > 0) also drops NaN.
            double distance = GsonHelper.m_144742_(entry, "distance", 0.0D);
            ResourceLocation model = ResourceLocation.m_135820_(GsonHelper.m_13851_(entry, "model", ""));
            // An entry whose model text gives null is skipped.
            if (!(distance > 0.0D) || model == null) {
                continue;
            }
            // The vehicle mod's loaded model comes first; readModel runs only when that lookup is
            // empty. A null from either source drops the level.
            BedrockModelPOJO pojo = ClientAssetsManager.INSTANCE.getModel(model).orElseGet(() -> readModel(model));
            if (pojo != null) {
                // Each level's model is built with an empty effects list.
                levels.add(new Level(distance, RVP_VehicleModelFactory.createVehicleModel(pojo, List.of(), RVP_BedrockBackend.RVP)));
            }
        }
        levels.sort(Comparator.comparingDouble(Level::distance));
        // The sorted result is copied into an unmodifiable list before it is cached.
        return List.copyOf(levels);
    }

    /** A model the vehicle mod has not loaded is read from models/bedrock, as deferred models are. */
    private static BedrockModelPOJO readModel(ResourceLocation model) {
        // For example, ns:tank_lod1 maps to ns:models/bedrock/tank_lod1.json.
        ResourceLocation file = model.m_247266_(path -> "models/bedrock/" + path + ".json");
        Resource resource = Minecraft.m_91087_().m_91098_().m_213713_(file).orElse(null);
        if (resource == null) {
            return null;
        }
        try (Reader reader = resource.m_215508_()) {
            // Gson gives null for an empty file, and parse then skips the level.
            return GsonUtil.GSON.fromJson(reader, BedrockModelPOJO.class);
        } catch (Exception e) {
            LOGGER.warn("[RVP] 读取 LOD 模型失败: {}", file, e);
            return null;
        }
    }

    public static void clearCache() {
        LEVELS.clear();
    }
}
