// Stand-in for the vehicle mod's CommonAssetsManager (ywzj_vehicle): the three JSON asset managers, loaded from data packs and synced.
package org.zenmerio.vehicle.custom;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.event.OnDatapackSyncEvent;

import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.util.ResourceScanner;

public class CommonAssetsManager {
    public static CommonAssetsManager INSTANCE = new CommonAssetsManager();

    private final StructureModelManager structureModelManager = new StructureModelManager();
    private final VehicleWeaponManager vehicleWeaponManager = new VehicleWeaponManager();
    private final VehicleDataManager vehicleDataManager = new VehicleDataManager();

    public static StructureModelManager structureModelManager() { return INSTANCE.structureModelManager; }
    public static VehicleWeaponManager vehicleWeaponManager() { return INSTANCE.vehicleWeaponManager; }
    public static VehicleDataManager vehicleDataManager() { return INSTANCE.vehicleDataManager; }

    /** Re-reads the JSON under the data-pack folders structures/, weapons/ and vehicles/. */
    public void reload(ResourceManager resourceManager) {
        StructureModelManager.fromNetwork(read(resourceManager, "structures"));
        vehicleWeaponManager.load(read(resourceManager, "weapons"));
        vehicleDataManager.load(read(resourceManager, "vehicles"));
    }

    private static Map<ResourceLocation, String> read(ResourceManager resourceManager, String directory) {
        Map<ResourceLocation, String> json = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : ResourceScanner.scanDirectory(resourceManager, directory, GsonUtil.GSON).entrySet()) {
            json.put(entry.getKey(), entry.getValue().toString());
        }
        return json;
    }

    /** Plain: the vehicle mod sends its caches to joining players here; nothing is sent. */
    public static void onDatapackSync(OnDatapackSyncEvent event) { }

    /** Reads the three maps (structure models, weapons, vehicles) in that order and hands them to the managers. */
    public static void fromNetwork(FriendlyByteBuf buf) {
        StructureModelManager.fromNetwork(readMap(buf));
        VehicleWeaponManager.fromNetwork(readMap(buf));
        VehicleDataManager.fromNetwork(readMap(buf));
    }

    private static Map<ResourceLocation, String> readMap(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        Map<ResourceLocation, String> map = new HashMap<>();
        for (int i = 0; i < size; i++) {
            map.put(buf.m_130281_(), buf.m_130277_());
        }
        return map;
    }
}
