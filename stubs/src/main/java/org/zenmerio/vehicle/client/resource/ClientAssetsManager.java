// Stand-in for the vehicle mod's ClientAssetsManager (ywzj_vehicle): client displays and models (read from the vehicle
// packs) and animations by id.
package org.zenmerio.vehicle.client.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockAnimationFile;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;

import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplay;
import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplayPojo;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleDisplay;
import org.zenmerio.vehicle.client.resource.vehicle.VehicleDisplayPojo;
import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.resource.VehiclePackLoader;
import org.zenmerio.vehicle.util.ResourceScanner;

public class ClientAssetsManager {
    public static final ClientAssetsManager INSTANCE = new ClientAssetsManager();

    private final Map<ResourceLocation, VehicleDisplay<?, ?>> vehicleDisplays = new HashMap<>();
    private final Map<ResourceLocation, BaseDisplay> weaponDisplays = new HashMap<>();
    private final Map<ResourceLocation, BedrockModelPOJO> models = new HashMap<>();
    private final Map<ResourceLocation, BedrockAnimationFile> animations = new HashMap<>();

    public Optional<VehicleDisplay<?, ?>> getVehicleDisplay(ResourceLocation id) { return Optional.ofNullable(vehicleDisplays.get(id)); }
    public Optional<BaseDisplay> getWeaponDisplay(ResourceLocation id) { return Optional.ofNullable(weaponDisplays.get(id)); }
    public Optional<BedrockModelPOJO> getModel(ResourceLocation id) { return Optional.ofNullable(models.get(id)); }
    public Optional<BedrockAnimationFile> getAnimation(ResourceLocation id) { return Optional.ofNullable(animations.get(id)); }

    /** Host side, as the vehicle mod's client reload, from its vehicle packs' assets: the weapon displays
     * (display/weapon/*.json), the models (models/bedrock/*.json) and the vehicle displays (display/vehicle/*.json),
     * each vehicle display with the model it names. */
    public void loadDisplays() {
        weaponDisplays.clear();
        List<PackResources> packs = new ArrayList<>();
        for (VehiclePackLoader.VehiclePack pack : VehiclePackLoader.INSTANCE.getVehiclePacks()) {
            packs.add(new PathPackResources(pack.meta().getNamespace(), pack.path(), false));
        }
        MultiPackResourceManager manager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs);
        ResourceScanner.scanDirectory(manager, FileToIdConverter.m_246568_("display/weapon"), GsonUtil.GSON, BaseDisplayPojo.class)
                .forEach((id, pojo) -> weaponDisplays.put(id, new BaseDisplay(pojo)));
        models.clear();
        models.putAll(ResourceScanner.scanDirectory(manager, FileToIdConverter.m_246568_("models/bedrock"), GsonUtil.GSON, BedrockModelPOJO.class));
        vehicleDisplays.clear();
        ResourceScanner.scanDirectory(manager, FileToIdConverter.m_246568_("display/vehicle"), GsonUtil.GSON, VehicleDisplayPojo.class)
                .forEach((id, pojo) -> vehicleDisplays.put(id, new VehicleDisplay<>(id, pojo, pojo.model == null ? null : models.get(pojo.model))));
    }

    /** Every vehicle display of the given display group (the paint variants). */
    public List<VehicleDisplay<?, ?>> getVariableDisplay(ResourceLocation displayGroup) {
        List<VehicleDisplay<?, ?>> result = new ArrayList<>();
        for (VehicleDisplay<?, ?> display : vehicleDisplays.values()) {
            if (displayGroup != null && Objects.equals(displayGroup, display.getDisplayGroup())) result.add(display);
        }
        return result;
    }
}
