// Stand-in for the vehicle mod's StructureModelManager (ywzj_vehicle): structure model JSON by id, and the models built from it.
package org.zenmerio.vehicle.custom;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.vehicle.custom.serialize.GsonUtil;

public class StructureModelManager {
    private final Map<ResourceLocation, String> cache = new HashMap<>();
    private final Map<ResourceLocation, BedrockModel> models = new HashMap<>();

    public Map<ResourceLocation, String> getCache() { return cache; }

    /** The model built from the cached geometry JSON of the id (once, until the cache is replaced); empty without it. */
    public Optional<BedrockModel> getStructureModel(ResourceLocation id) {
        String json = cache.get(id);
        return json == null ? Optional.empty() : Optional.of(models.computeIfAbsent(id,
                key -> new BedrockModel(GsonUtil.GSON.fromJson(json, BedrockModelPOJO.class))));
    }

    /** Replaces the cache with the JSON the server sent. */
    public static void fromNetwork(Map<ResourceLocation, String> data) {
        StructureModelManager manager = CommonAssetsManager.structureModelManager();
        manager.cache.clear();
        manager.cache.putAll(data);
        manager.models.clear();
    }
}
