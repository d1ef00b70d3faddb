/*
 * Routes an optical sight command from the client to the RVP_OpticalWeaponUnit at a given part
 * index of a vehicle. It does so only after the sender's dimension, the vehicle's entity id and
 * UUID, and the index have all been checked on the server thread. Any mismatch drops the command
 * without a reply. The session, sequence, direction and optional point are passed to acceptCommand
 * unchanged.
 */
package org.zenmerio.rvp.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;
import org.zenmerio.rvp.vehicle.RVP_OpticalWeaponUnit;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

public record C2SOpticalSightCommand(ResourceLocation dimension, int vehicleId, UUID vehicleUUID, int stationIndex,
        UUID session, long sequence, Vec3 direction, @Nullable Vec3 point) {
    public static void encode(C2SOpticalSightCommand m, FriendlyByteBuf b) {
        b.m_130085_(m.dimension);
        b.writeInt(m.vehicleId);
        b.m_130077_(m.vehicleUUID);
        b.m_130130_(m.stationIndex);
        b.m_130077_(m.session);
        b.writeLong(m.sequence);
        b.writeDouble(m.direction.f_82479_);
        b.writeDouble(m.direction.f_82480_);
        b.writeDouble(m.direction.f_82481_);
        // A boolean flag comes before the optional point so that decode knows whether three more
        // doubles follow.
        b.writeBoolean(m.point != null);
        if (m.point != null) {
            b.writeDouble(m.point.f_82479_);
            b.writeDouble(m.point.f_82480_);
            b.writeDouble(m.point.f_82481_);
        }
    }

    public static C2SOpticalSightCommand decode(FriendlyByteBuf b) {
        // Reads in the exact order of encode, so the dimension, the UUIDs and the point layout
        // must stay in step with it.
        ResourceLocation dim = b.m_130281_();
        int id = b.readInt();
        UUID uuid = b.m_130259_();
        int station = b.m_130242_();
        UUID session = b.m_130259_();
        long sequence = b.readLong();
        Vec3 direction = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
        Vec3 point = b.readBoolean() ? new Vec3(b.readDouble(), b.readDouble(), b.readDouble()) : null;
        return new C2SOpticalSightCommand(dim, id, uuid, station, session, sequence, direction, point);
    }

    public static void handle(C2SOpticalSightCommand m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            // The UUID must match as well as the id, so a command naming an entity id now held by
            // another vehicle is dropped, and the bounds check keeps get from throwing on a bad
            // index.
            if (player != null
                    && player.m_9236_().m_46472_().m_135782_().equals(m.dimension)
                    && player.m_9236_().m_6815_(m.vehicleId) instanceof AbstractVehicle vehicle
                    && vehicle.m_20148_().equals(m.vehicleUUID)
                    && m.stationIndex >= 0
                    && m.stationIndex < vehicle.getPartUnits().size()
                    && vehicle.getPartUnits().get(m.stationIndex) instanceof RVP_OpticalWeaponUnit station)
                station.acceptCommand(player, m.session, m.sequence, m.direction, m.point);
        });
        context.setPacketHandled(true);
    }
}
