/*
 * Carries a rider's repair queues to the server, or, with update false, only asks for a fresh
 * S2CMaintenanceState. encode and decode must handle the same fields in the same order: vehicle
 * id, flag, ERA list, device list. The handler runs on the server thread, checks that the sender
 * is still in the named vehicle, stores the queues if asked, and always syncs that player.
 */
package org.zenmerio.rvp.maintenance.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.maintenance.RVP_MaintenanceService;
import org.zenmerio.vehicle.entity.vehicle.AbstractVehicle;

/**
 * Client to server: the repair queues of the vehicle the sender rides. Without queues it only asks
 * for the current ones (and the maintenance state) to be sent back.
 */
public record C2SSetRepairOrder(int vehicleId, boolean update, List<String> eraBones, List<String> deviceBones) {
    /**
     * Caps each queue on decode so a declared count cannot make readList allocate or loop without
     * bound; each name is also limited to 128 characters.
     */
    public static final int MAX_QUEUE = 256;

    public C2SSetRepairOrder(int vehicleId) {
        this(vehicleId, false, List.of(), List.of());
    }

    public C2SSetRepairOrder(int vehicleId, List<String> eraBones, List<String> deviceBones) {
        this(vehicleId, true, eraBones, deviceBones);
    }

    /**
     * List.copyOf makes the record's lists immutable and throws on null elements.
     */
    public C2SSetRepairOrder {
        eraBones = List.copyOf(eraBones);
        deviceBones = List.copyOf(deviceBones);
    }

    public static void encode(C2SSetRepairOrder msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.vehicleId);
        buf.writeBoolean(msg.update);
        writeList(buf, msg.eraBones);
        writeList(buf, msg.deviceBones);
    }

    public static C2SSetRepairOrder decode(FriendlyByteBuf buf) {
        // Java evaluates the arguments left to right, so the reads follow the write order in
        // encode.
        return new C2SSetRepairOrder(buf.m_130242_(), buf.readBoolean(), readList(buf), readList(buf));
    }

    private static void writeList(FriendlyByteBuf buf, List<String> bones) {
        buf.m_130130_(bones.size());
        for (String bone : bones) buf.m_130072_(bone, 128);
    }

    private static List<String> readList(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // Negative and oversized counts are rejected before anything is allocated, and the
        // DecoderException fails the packet's decoding.
        if (count < 0 || count > MAX_QUEUE) throw new DecoderException("RVP repair queue exceeds " + MAX_QUEUE);
        List<String> bones = new ArrayList<>(count);
        for (int i = 0; i < count; i++) bones.add(buf.m_130136_(128));
        return bones;
    }

    public static void handle(C2SSetRepairOrder msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> {
            // A packet whose id doesn't match the sender's current vehicle is dropped silently.
            // Any rider who passes this check may set the queues, not only the driver.
            if (player == null || !(player.m_20202_() instanceof AbstractVehicle vehicle) || vehicle.m_19879_() != msg.vehicleId) return;
            // With update set and two empty lists, setOrder clears the stored order. Without
            // update the order stays as it is and only the sync runs.
            if (msg.update) RVP_MaintenanceService.setOrder(vehicle, msg.eraBones, msg.deviceBones);
            RVP_MaintenanceService.sync(player, vehicle);
        });
    }
}
