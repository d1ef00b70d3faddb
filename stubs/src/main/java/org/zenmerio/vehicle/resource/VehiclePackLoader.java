// Stand-in for the vehicle mod's VehiclePackLoader (ywzj_vehicle): the installed vehicle packs and their display definitions.
package org.zenmerio.vehicle.resource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.zenmerio.vehicle.client.resource.vehicle.BaseDisplayPojo;

public class VehiclePackLoader {
    public static final VehiclePackLoader INSTANCE = new VehiclePackLoader();

    private final List<VehiclePack> vehiclePacks = new ArrayList<>();
    private final Map<ResourceLocation, BaseDisplayPojo> displayDefinitions = new HashMap<>();

    public List<VehiclePack> getVehiclePacks() { return vehiclePacks; }

    /** The vehicle display JSON of every pack, by display id. */
    public Map<ResourceLocation, BaseDisplayPojo> scanVehicleDisplayDefinitions() { return displayDefinitions; }

    public record VehiclePack(Path path, PackMeta meta) { }

    public static class PackMeta {
        public String namespace;
        public String title;

        public String getNamespace() { return namespace; }
        public String getTitle() { return title; }
    }
}
