// Stand-in for the vehicle mod's CommonAssetsManager (ywzj_vehicle): the three JSON asset managers, loaded from data packs and synced.
package org.zenmerio.vehicle.custom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

import org.zenmerio.vehicle.custom.serialize.GsonUtil;
import org.zenmerio.vehicle.network.Channel;
import org.zenmerio.vehicle.network.SliceReassembler;
import org.zenmerio.vehicle.network.message.ServerSlicedPacket;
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

    /** On Forge's bus (the host registers this class): the three caches go, sliced, to the joining player (or to
     * every player after a reload), in the order fromNetwork reads them. */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        for (Map<ResourceLocation, String> map : List.of(INSTANCE.structureModelManager.getCache(),
                INSTANCE.vehicleWeaponManager.getCache(), INSTANCE.vehicleDataManager.getCache())) {
            buf.m_130130_(map.size());
            map.forEach((id, json) -> buf.m_130085_(id).m_130070_(json));
        }
        for (ServerSlicedPacket packet : SliceReassembler.sliceData(buf)) {
            Channel.CHANNEL.send(event.getPlayer() != null ? PacketDistributor.PLAYER.with(event::getPlayer)
                    : PacketDistributor.ALL.noArg(), packet);
        }
    }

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
