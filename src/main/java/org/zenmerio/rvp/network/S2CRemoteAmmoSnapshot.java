/*
 * Carries a snapshot of ammunition entities in one dimension from server to client: encode writes
 * the dimension, the entry count and each entry's id and three coordinates, decode reads them back
 * in the same order and rebuilds the message, and handle queues the result onto the client game
 * thread, where RVP_ClientRemoteAmmoState.applySnapshot receives it.
 */
package org.zenmerio.rvp.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.state.RVP_ClientRemoteAmmoState;

/** Server to client: positions of the ammunition in one dimension that the client has not loaded. */
public class S2CRemoteAmmoSnapshot {
    /**
     * Upper bound decode accepts for the entry count; a count above it, or below zero, fails the
     * packet with a DecoderException before any list is allocated.
     */
    public static final int MAX_ENTRIES = 65_536;
    public final ResourceLocation dimension;
    public final List<Entry> entries;

    public record Entry(int entityId, double x, double y, double z) {
    }

    public S2CRemoteAmmoSnapshot(ResourceLocation dimension, List<Entry> entries) {
        this.dimension = dimension;
        // The list becomes an unmodifiable copy, so later changes to the caller's list never reach
        // the message.
        this.entries = List.copyOf(entries);
    }

    public static void encode(S2CRemoteAmmoSnapshot msg, FriendlyByteBuf buf) {
        buf.m_130085_(msg.dimension);
        buf.m_130130_(msg.entries.size());
        for (Entry entry : msg.entries) {
            buf.writeInt(entry.entityId());
            buf.writeDouble(entry.x()).writeDouble(entry.y()).writeDouble(entry.z());
        }
    }

    public static S2CRemoteAmmoSnapshot decode(FriendlyByteBuf buf) {
        ResourceLocation dimension = buf.m_130281_();
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_ENTRIES) throw new DecoderException("RVP remote ammo count exceeds " + MAX_ENTRIES);
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) entries.add(new Entry(buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble()));
        return new S2CRemoteAmmoSnapshot(dimension, entries);
    }

    public static void handle(S2CRemoteAmmoSnapshot msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RVP_ClientRemoteAmmoState.applySnapshot(msg)));
    }
}
