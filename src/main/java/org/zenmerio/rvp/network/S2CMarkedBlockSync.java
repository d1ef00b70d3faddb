/*
 * Carries one dimension and a list of block coordinates to the client, where
 * RVP_ClientMarkedBlockState.apply receives the whole message on the main thread. The compact
 * constructor copies the list. decode rejects a count outside 0 to MAX_ENTRIES before reading any
 * coordinates.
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

import org.zenmerio.rvp.client.state.RVP_ClientMarkedBlockState;

/** Server to client: every block marked in one dimension, replacing what the client held for it. */
public record S2CMarkedBlockSync(ResourceLocation dimension, List<MarkedBlockEntry> entries) {
    /**
     * Only decode checks this bound, so senders must stay within it or the receiving client throws
     * while decoding.
     */
    public static final int MAX_ENTRIES = 4096;

    public record MarkedBlockEntry(int x, int y, int z) {
    }

    public S2CMarkedBlockSync {
        // Runs for every construction, including decode's, so entries is always an unmodifiable
        // copy; a null list or a null element throws here.
        entries = List.copyOf(entries);
    }

    public static void encode(S2CMarkedBlockSync msg, FriendlyByteBuf buf) {
        buf.m_130085_(msg.dimension);
        buf.m_130130_(msg.entries.size());
        for (MarkedBlockEntry entry : msg.entries) {
            // Each coordinate is a plain 4-byte int, so each block takes 12 bytes, and 4096 blocks
            // add 49152 bytes after the count.
            buf.writeInt(entry.x()).writeInt(entry.y()).writeInt(entry.z());
        }
    }

    public static S2CMarkedBlockSync decode(FriendlyByteBuf buf) {
        ResourceLocation dimension = buf.m_130281_();
        int count = buf.m_130242_();
        // A count of 4097 or -1 throws DecoderException; 0 is allowed and gives an empty list.
        if (count < 0 || count > MAX_ENTRIES) throw new DecoderException("RVP marked block count exceeds " + MAX_ENTRIES);
        List<MarkedBlockEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) entries.add(new MarkedBlockEntry(buf.readInt(), buf.readInt(), buf.readInt()));
        return new S2CMarkedBlockSync(dimension, entries);
    }

    public static void handle(S2CMarkedBlockSync msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RVP_ClientMarkedBlockState.apply(msg)));
    }
}
