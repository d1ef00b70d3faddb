/*
 * Replaces how common vehicle assets are sent to clients and read back. On datapack sync the
 * server writes three ResourceLocation-to-string caches in a fixed order, gzips the bytes, slices
 * them into ServerSlicedPacket messages and sends them. fromNetwork gunzips the bytes it is given,
 * reads the three maps back in that same order and hands them to the managers and
 * RVP_WorkshopData. Both sides use 65535 as the string limit, so changing it or the map order on
 * one side alone breaks decoding.
 */
package org.zenmerio.rvp.mixin;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.zenmerio.rvp.config.RVP_WorkshopData;
import org.zenmerio.vehicle.YwzjVehicle;
import org.zenmerio.vehicle.custom.CommonAssetsManager;
import org.zenmerio.vehicle.custom.StructureModelManager;
import org.zenmerio.vehicle.custom.VehicleDataManager;
import org.zenmerio.vehicle.custom.VehicleWeaponManager;
import org.zenmerio.vehicle.network.Channel;
import org.zenmerio.vehicle.network.SliceReassembler;
import org.zenmerio.vehicle.network.message.ServerSlicedPacket;

@Mixin(value = CommonAssetsManager.class, remap = false)
public abstract class CommonAssetsManagerSyncMixin {
    /**
     * Writes the entry count and then each key and value; the caller picks the key writer, but
     * rvp$readUtfMapRelaxed always reads keys with m_130281_, so the two must agree.
     */
    private static void rvp$writeUtfMapRelaxed(FriendlyByteBuf buf, Map<ResourceLocation, String> map,
                                               BiConsumer<FriendlyByteBuf, ResourceLocation> keyWriter) {
        buf.m_130130_(map.size());
        for (Map.Entry<ResourceLocation, String> entry : map.entrySet()) {
            keyWriter.accept(buf, entry.getKey());
            buf.m_130072_(entry.getValue(), 65535);
        }
    }

    private static Map<ResourceLocation, String> rvp$readUtfMapRelaxed(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        // Capacity is at least 1, so a count of 0 still builds a valid empty HashMap; a repeated
        // key keeps its last value.
        Map<ResourceLocation, String> map = new HashMap<>(Math.max(size, 1));
        for (int i = 0; i < size; i++) {
            map.put(buf.m_130281_(), buf.m_130136_(65535));
        }
        return map;
    }

    @Overwrite(remap = false)
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // Nothing is sent before the assets manager exists.
        if (CommonAssetsManager.INSTANCE == null) {
            return;
        }

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        rvp$writeUtfMapRelaxed(buf, ((CommonAssetsManagerAccessor) CommonAssetsManager.INSTANCE).rvp$structureModelManager().getCache(), FriendlyByteBuf::m_130085_);
        rvp$writeUtfMapRelaxed(buf, ((CommonAssetsManagerAccessor) CommonAssetsManager.INSTANCE).rvp$vehicleWeaponManager().getCache(), FriendlyByteBuf::m_130085_);
        rvp$writeUtfMapRelaxed(buf, ((CommonAssetsManagerAccessor) CommonAssetsManager.INSTANCE).rvp$vehicleDataManager().getCache(), FriendlyByteBuf::m_130085_);
        // getBytes copies from readerIndex without moving it, taking only the written bytes and
        // not the buffer's spare capacity.
        byte[] data = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), data);
        try (ByteArrayOutputStream output = new ByteArrayOutputStream();
             GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(data);
            // finish writes the remaining compressed data and the gzip trailer before toByteArray;
            // without it the receiving GZIPInputStream would get a truncated stream.
            gzip.finish();
            buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(output.toByteArray()));
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to gzip common assets", exception);
        }

        ServerSlicedPacket[] packets = SliceReassembler.sliceData(buf);
        for (ServerSlicedPacket packet : packets) {
            // A sync for a single player goes only to that player; with no player, every packet
            // goes to everyone.
            if (event.getPlayer() != null) {
                Channel.CHANNEL.send(PacketDistributor.PLAYER.with(event::getPlayer), packet);
            } else {
                Channel.CHANNEL.send(PacketDistributor.ALL.noArg(), packet);
            }
        }
    }

    @Overwrite(remap = false)
    public static void fromNetwork(FriendlyByteBuf buf) {
        try {
            byte[] data = new byte[buf.readableBytes()];
            buf.getBytes(buf.readerIndex(), data);
            try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
                data = gzip.readAllBytes();
            }
            FriendlyByteBuf decoded = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
            // All three maps are read before any manager is updated, so a corrupt or truncated
            // payload throws here and leaves every manager unchanged; the catch below only logs.
            Map<ResourceLocation, String> structureModels = rvp$readUtfMapRelaxed(decoded);
            Map<ResourceLocation, String> vehicleWeapons = rvp$readUtfMapRelaxed(decoded);
            Map<ResourceLocation, String> vehicleData = rvp$readUtfMapRelaxed(decoded);
            StructureModelManager.fromNetwork(structureModels);
            VehicleWeaponManager.fromNetwork(vehicleWeapons);
            VehicleDataManager.fromNetwork(vehicleData);
            // Workshop data is replaced last, from the same vehicle data and weapon maps just
            // handed to the managers.
            RVP_WorkshopData.replace(vehicleData, vehicleWeapons);
        } catch (Exception exception) {
            YwzjVehicle.LOGGER.error("Failed to read common assets from network", exception);
        }
    }
}
