/*
 * Sends the client the virtual missiles its radars see in one dimension, plus the ids restored to
 * real entities. encode writes the dimension, the entry count, each entry's id, saved tag and
 * ground height, then the restored-id count and the ids. decode reads the same order, checks both
 * counts against MAX_ENTRIES and refuses a null tag, and handle passes the result to
 * RVP_ClientActionsAccess on the game thread.
 */
package org.zenmerio.rvp.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

import org.zenmerio.rvp.client.bridge.RVP_ClientActionsAccess;

/**
 * Server to client: the virtual (server-flown) missiles the player's radars see in one dimension,
 * each as its saved entity data and the ground height under it, and the ids that became real
 * entities again since the last snapshot.
 */
public record S2CVirtualMissileTargets(ResourceLocation dimension, List<Entry> entries, Set<Integer> restoredIds) {
    /**
     * Bound on decode for both the entry count and the restored-id count.
     */
    public static final int MAX_ENTRIES = 1024;

    public record Entry(int entityId, CompoundTag data, int groundHeight) {
    }

    public S2CVirtualMissileTargets {
        entries = List.copyOf(entries);
        // Both collections become unmodifiable copies, so the record's contents cannot change
        // after construction.
        restoredIds = Set.copyOf(restoredIds);
    }

    public static void encode(S2CVirtualMissileTargets msg, FriendlyByteBuf buf) {
        buf.m_130085_(msg.dimension);
        buf.m_130130_(msg.entries.size());
        for (Entry entry : msg.entries) {
            buf.writeInt(entry.entityId());
            buf.m_130079_(entry.data());
            buf.writeInt(entry.groundHeight());
        }
        buf.m_130130_(msg.restoredIds.size());
        for (int id : msg.restoredIds) buf.writeInt(id);
    }

    public static S2CVirtualMissileTargets decode(FriendlyByteBuf buf) {
        ResourceLocation dimension = buf.m_130281_();
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_ENTRIES) throw new DecoderException("RVP virtual missile count exceeds " + MAX_ENTRIES);
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int id = buf.readInt();
            CompoundTag data = buf.m_130260_();
            // Every entry must carry its data; a null tag from the stream fails the whole packet
            // rather than producing an entry without data.
            if (data == null) throw new DecoderException("RVP virtual missile data must not be null");
            entries.add(new Entry(id, data, buf.readInt()));
        }
        int restored = buf.m_130242_();
        if (restored < 0 || restored > MAX_ENTRIES) throw new DecoderException("RVP restored missile count exceeds " + MAX_ENTRIES);
        Set<Integer> restoredIds = new HashSet<>(restored);
        // Ids repeated on the wire collapse into one set element.
        for (int i = 0; i < restored; i++) restoredIds.add(buf.readInt());
        return new S2CVirtualMissileTargets(dimension, entries, restoredIds);
    }

    public static void handle(S2CVirtualMissileTargets msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> RVP_ClientActionsAccess.acceptVirtualMissileTargets(msg));
    }
}
