/*
 * Sends the client its remote-view policy and the remote vehicle visuals of one dimension. encode
 * writes the dimension, the policy's two fields, the entry count and each entry's ids, uuid, type,
 * position, velocity and angles; decode reads in the same order, bounds the count and turns a
 * policy its constructor refuses into a DecoderException. handle queues applyOnClient on the
 * client game thread, which applies the policy first, then converts the entries to
 * RVP_ClientRemoteVehicleVisualState's own type and hands them over with the client level.
 */
package org.zenmerio.rvp.network.remotevisibility;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.state.remotevisibility.RVP_ClientRemoteVehicleVisualState;
import org.zenmerio.rvp.util.RVP_RemoteVehicleViewPolicy;

/**
 * Server to client: the view policy the server grants this client and the vehicles of one
 * dimension it shows as remote visuals (those the client does not track itself), replacing the
 * ones sent before.
 */
public record S2CRemoteVehicleVisualSnapshot(ResourceLocation dimension, RVP_RemoteVehicleViewPolicy policy,
                                             List<Entry> entries) {
    public static final int MAX_ENTRIES = 4096;

    public record Entry(int entityId, UUID uuid, ResourceLocation entityType, ResourceLocation vehicleId,
                        ResourceLocation displayId, Vec3 position, Vec3 velocity, float yaw, float pitch) {
    }

    public S2CRemoteVehicleVisualSnapshot {
        entries = List.copyOf(entries);
    }

    public static void encode(S2CRemoteVehicleVisualSnapshot msg, FriendlyByteBuf buf) {
        buf.m_130085_(msg.dimension);
        buf.writeBoolean(msg.policy.allowBeyondViewDistance());
        buf.m_130130_(msg.policy.viewDistanceChunks());
        buf.m_130130_(msg.entries.size());
        for (Entry entry : msg.entries) {
            buf.m_130130_(entry.entityId());
            buf.m_130077_(entry.uuid());
            buf.m_130085_(entry.entityType());
            buf.m_130085_(entry.vehicleId());
            buf.m_130085_(entry.displayId());
            writeVec3(buf, entry.position());
            writeVec3(buf, entry.velocity());
            buf.writeFloat(entry.yaw());
            buf.writeFloat(entry.pitch());
        }
    }

    public static S2CRemoteVehicleVisualSnapshot decode(FriendlyByteBuf buf) {
        try {
            ResourceLocation dimension = buf.m_130281_();
            // The policy is rebuilt from its two wire fields; its constructor may throw
            // IllegalArgumentException, which the catch below turns into a DecoderException so the
            // packet fails like any other bad input.
            RVP_RemoteVehicleViewPolicy policy = new RVP_RemoteVehicleViewPolicy(buf.readBoolean(), buf.m_130242_());
            int count = buf.m_130242_();
            // A count outside 0..MAX_ENTRIES fails before the list is allocated.
            if (count < 0 || count > MAX_ENTRIES) {
                throw new DecoderException("RVP remote vehicle count exceeds " + MAX_ENTRIES);
            }
            List<Entry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Arguments are evaluated left to right, so the three resource locations are read
                // as entity type, vehicle id and display id, the order encode wrote them.
                entries.add(new Entry(buf.m_130242_(), buf.m_130259_(), buf.m_130281_(), buf.m_130281_(), buf.m_130281_(),
                        readVec3(buf), readVec3(buf), buf.readFloat(), buf.readFloat()));
            }
            return new S2CRemoteVehicleVisualSnapshot(dimension, policy, entries);
        } catch (IllegalArgumentException exception) {
            // A view distance outside 2..32 chunks.
            throw new DecoderException("Invalid RVP remote vehicle snapshot", exception);
        }
    }

    public static void handle(S2CRemoteVehicleVisualSnapshot msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> applyOnClient(msg)));
    }

    private static void applyOnClient(S2CRemoteVehicleVisualSnapshot msg) {
        // The policy is applied before the entries, so the new policy is already in place when the
        // entries arrive.
        RVP_ClientRemoteVehicleVisualState.applyPolicy(msg.policy);
        List<RVP_ClientRemoteVehicleVisualState.Entry> entries = new ArrayList<>(msg.entries.size());
        for (Entry entry : msg.entries) {
            entries.add(new RVP_ClientRemoteVehicleVisualState.Entry(entry.entityId(), entry.uuid(), entry.entityType(),
                    entry.vehicleId(), entry.displayId(), entry.position(), entry.velocity(), entry.yaw(), entry.pitch()));
        }
        // The client level is read only when the queued work runs, and the snapshot's dimension is
        // passed along with it.
        RVP_ClientRemoteVehicleVisualState.accept(Minecraft.m_91087_().f_91073_, msg.dimension, entries);
    }

    /**
     * writeVec3 and readVec3 keep the x, y, z order of a vector in one place, so position and
     * velocity share the same layout on both sides.
     */
    private static void writeVec3(FriendlyByteBuf buf, Vec3 value) {
        buf.writeDouble(value.f_82479_).writeDouble(value.f_82480_).writeDouble(value.f_82481_);
    }

    private static Vec3 readVec3(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }
}
