// Stand-in for the vehicle mod's StructureModelManager (ywzj_vehicle): structure model JSON by id, and the models built from it.
package org.zenmerio.vehicle.custom;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockModel;

import net.minecraft.resources.ResourceLocation;

public class StructureModelManager {
    private final Map<ResourceLocation, String> cache = new HashMap<>();
    private final Map<ResourceLocation, BedrockModel> models = new HashMap<>();

    public Map<ResourceLocation, String> getCache() { return cache; }

    /** Plain: models are built by the model library from the cached JSON; none are held here. */
    public Optional<BedrockModel> getStructureModel(ResourceLocation id) { return Optional.ofNullable(models.get(id)); }

    /** Replaces the cache with the JSON the server sent. */
    public static void fromNetwork(Map<ResourceLocation, String> data) {
        StructureModelManager manager = CommonAssetsManager.structureModelManager();
        manager.cache.clear();
        manager.cache.putAll(data);
        manager.models.clear();
    }
}
