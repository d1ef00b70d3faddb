/*
 * Carries a vehicle's use and cooldown counters and both repair queues from
 * RVP_MaintenanceService.sync to one client. The handler stores them in two client state holders
 * keyed by vehicle id. The list format matches C2SSetRepairOrder and shares its MAX_QUEUE bound.
 */
package org.zenmerio.rvp.maintenance.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.state.RVP_ClientMaintenanceState;
import org.zenmerio.rvp.client.state.RVP_ClientRepairOrderState;

/** Server to client: a vehicle's maintenance progress, cooldown and repair queues. */
public record S2CMaintenanceState(int vehicleId, int useRemain, int cooldownRemain,
                                  List<String> eraBones, List<String> deviceBones) {
    public S2CMaintenanceState {
        eraBones = List.copyOf(eraBones);
        deviceBones = List.copyOf(deviceBones);
    }

    public static void encode(S2CMaintenanceState msg, FriendlyByteBuf buf) {
        // Three integers go first, then the two lists; decode reads them back in exactly this
        // order.
        buf.m_130130_(msg.vehicleId).m_130130_(msg.useRemain).m_130130_(msg.cooldownRemain);
        writeList(buf, msg.eraBones);
        writeList(buf, msg.deviceBones);
    }

    public static S2CMaintenanceState decode(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so vehicleId, useRemain and cooldownRemain come
        // off the buffer in the order they were written.
        return new S2CMaintenanceState(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), readList(buf), readList(buf));
    }

    private static void writeList(FriendlyByteBuf buf, List<String> bones) {
        buf.m_130130_(bones.size());
        for (String bone : bones) buf.m_130072_(bone, 128);
    }

    private static List<String> readList(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // Uses the same bound as the client-to-server packet, so a malformed count fails decoding
        // instead of sizing a huge list.
        if (count < 0 || count > C2SSetRepairOrder.MAX_QUEUE) throw new DecoderException("RVP repair queue exceeds " + C2SSetRepairOrder.MAX_QUEUE);
        List<String> bones = new ArrayList<>(count);
        for (int i = 0; i < count; i++) bones.add(buf.m_130136_(128));
        return bones;
    }

    public static void handle(S2CMaintenanceState msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        // DistExecutor runs the body only on the client dist, so the client state classes are
        // never touched on a dedicated server. Both stores are set in one task, so counters and
        // queues change together.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            RVP_ClientMaintenanceState.set(msg.vehicleId, msg.useRemain, msg.cooldownRemain);
            RVP_ClientRepairOrderState.set(msg.vehicleId, msg.eraBones, msg.deviceBones);
        }));
    }
}
