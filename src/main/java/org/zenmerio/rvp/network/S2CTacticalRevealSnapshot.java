/*
 * Sends the server's tactical-map reveals for one dimension: encode writes the dimension and the
 * count, then each entry's id, position, IFF type and remaining ticks; decode reads them in that
 * same order, rejects counts outside zero to MAX_ENTRIES, and rebuilds the record. handle queues
 * RVP_ClientTacticalRevealState.apply on the client game thread.
 */
package org.zenmerio.rvp.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.state.RVP_ClientTacticalRevealState;

/**
 * Server to client: the entities revealed on the tactical map in one dimension (by a targeting pod
 * or a radar outside the client's own view), where they are and their IFF type, and for how many
 * more ticks the reveal lasts.
 */
public record S2CTacticalRevealSnapshot(ResourceLocation dimension, List<MarkedEntry> entries) {
    /**
     * Largest entry count decode accepts; a larger or negative count throws a DecoderException
     * before the list is allocated.
     */
    public static final int MAX_ENTRIES = 4096;

    /** iffType: 0 unknown, 1 friend, 2 foe. */
    public record MarkedEntry(int entityId, Vec3 pos, int iffType, int remainingTicks) {
    }

    public S2CTacticalRevealSnapshot {
        // The compact constructor replaces the given list with an unmodifiable copy, both for
        // messages built on the server and for the list decode builds.
        entries = List.copyOf(entries);
    }

    public static void encode(S2CTacticalRevealSnapshot msg, FriendlyByteBuf buf) {
        buf.m_130085_(msg.dimension);
        buf.m_130130_(msg.entries.size());
        for (MarkedEntry entry : msg.entries) {
            buf.writeInt(entry.entityId());
            buf.writeDouble(entry.pos().f_82479_).writeDouble(entry.pos().f_82480_).writeDouble(entry.pos().f_82481_);
            // Only the low byte of iffType goes on the wire and decode reads it back as a signed
            // byte, so the types 0, 1 and 2 survive unchanged while values outside -128..127 do
            // not.
            buf.writeByte(entry.iffType());
            buf.m_130130_(entry.remainingTicks());
        }
    }

    public static S2CTacticalRevealSnapshot decode(FriendlyByteBuf buf) {
        ResourceLocation dimension = buf.m_130281_();
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_ENTRIES) throw new DecoderException("RVP tactical reveal count exceeds " + MAX_ENTRIES);
        List<MarkedEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new MarkedEntry(buf.readInt(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readByte(), buf.m_130242_()));
        }
        return new S2CTacticalRevealSnapshot(dimension, entries);
    }

    public static void handle(S2CTacticalRevealSnapshot msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RVP_ClientTacticalRevealState.apply(msg)));
    }
}
